/*
 * Keeps exactly one current page. showPage releases the previous page before storing the next one
 * and laying it out, and onDestroy releases whatever remains. LaunchRecordStore is initialized
 * before the first page is built.
 */
package com.zenletia.sdk.tpwel;

import android.app.Activity;
import android.os.Bundle;

import com.zenletia.internal.sdk.tpwel.LaunchRecordStore;
import com.zenletia.splash.BasePage;
import com.zenletia.splash.LoadingSplashPage;

/**
 * The launcher: shows the loading page, then the splash ad pages, one page at a time.
 */
public class ZenletiaSplashActivity extends Activity {
    private BasePage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchRecordStore.getInstance().init(this);
        showPage(new LoadingSplashPage(this));
    }

    public void showPage(BasePage next) {
        releasePage();
        page = next;
        page.applyLayout();
    }

    private void releasePage() {
        // A loading page also has its spinner stopped, before the release that every page gets.
        if (page instanceof LoadingSplashPage) {
            ((LoadingSplashPage) page).stopSpin();
        }
        if (page != null) {
            page.release();
            // Clearing the field makes a later release, such as the one in onDestroy, a no-op.
            page = null;
        }
    }

    @Override
    protected void onDestroy() {
        releasePage();
        super.onDestroy();
    }
}
