/*
 * Runs SDK startup: init registers the context with the activity and feature registries, reads the
 * API URL from manifest metadata, inits the libs and posts an Init request. Both success and
 * failure of that request lead to finishInit, which inits login, starts the libs and then flushes
 * the queued InitCallbacks and runOnInit tasks once. Because of this, callers may register before
 * or after completion. A Throwable caught during lib init or start turns every later report into
 * onInitError. Separately, setPolicyFiles then bindActivity shows a blocking agreement dialog
 * until the agreed flag is saved.
 */
package com.zenletia.sdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenletia.common.sdk.SdkManager;
import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.login.LoginHelper;
import com.zenletia.lifecycle.ActivityRegistry;
import com.zenletia.sdk.base.core.SdkRegistry;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.login.LoginManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's start: inits the registered libs and fetches the server config, then inits the login
 * module and starts the libs.
 * State 0 not started, 1 running, 2 done.
 */
public class AppState {
    private static AppState instance;

    /**
     * init returns early unless this is 0, so a second init call is ignored, and so is its
     * callback.
     */
    private int state;
    /**
     * Read only after state is 2, and passed to onInitSuccess; false when the Init request failed.
     */
    private boolean configLoaded;
    /**
     * The last Throwable caught wins, so one from finishInit replaces one from initLibs; non-null
     * sends every report to onInitError.
     */
    private Throwable error;
    /**
     * Held until finishInit reports each one and clears the list.
     */
    private final List<InitCallback> callbacks = new ArrayList<>();
    private final List<Runnable> onInit = new ArrayList<>();
    private final List<String> policyFiles = new ArrayList<>();

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void init(final Context context, InitCallback callback) {
        if (state != 0) {
            return;
        }
        ActivityRegistry.getInstance().init(context);
        FeatureRegistry.getInstance().init(context);
        SdkConstants.TIT_API_URL = SdkManager.getMetaData(context, "com.zenletia.sdk.api_url");
        // Set before the libs init, so an init call made from inside a lib returns early.
        state = 1;
        // Libs init now, so that they see every activity start; they start once the config is in.
        try {
            SdkRegistry.getInstance().initLibs(context);
        } catch (Throwable t) {
            // A failing lib does not stop the Init request; the Throwable is reported when init
            // finishes.
            error = t;
        }
        if (callback != null) {
            callbacks.add(callback);
        }
        HttpClient.getInstance().newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .addParam("func", "Init")
                .callback(new HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                        // Init still completes without the server config; callbacks then get
                        // onInitSuccess(false) unless error is set.
                        finishInit(context, false);
                    }

                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        // Stored before finishInit, so login init and lib start run with the
                        // config in place.
                        FeatureRegistry.getInstance().setConfig(response.data);
                        finishInit(context, true);
                    }
                })
                .execute();
    }

    private void finishInit(Context context, boolean configLoaded) {
        // If login init throws, startLibs is skipped, but the catch lets the callbacks still fire.
        try {
            ((LoginHelper) LoginManager2.getInstance()).init(context);
            SdkRegistry.getInstance().startLibs(context);
        } catch (Throwable t) {
            error = t;
        }
        this.configLoaded = configLoaded;
        // Set before the queues run, so a callback or task that registers another gets it handled
        // at once instead of queued into a list about to be cleared.
        state = 2;
        // Iterates a copy, so a change to the list during a callback does not break the loop.
        for (InitCallback callback : new ArrayList<>(callbacks)) {
            report(callback);
        }
        callbacks.clear();
        for (Runnable r : new ArrayList<>(onInit)) {
            r.run();
        }
        onInit.clear();
    }

    private void report(InitCallback callback) {
        if (error != null) {
            callback.onInitError(error, "sdk init failed: " + error);
        } else {
            callback.onInitSuccess(configLoaded);
        }
    }

    /**
     * Reports the outcome now when init is done, else when it is.
     */
    public void addInitCallback(InitCallback callback) {
        if (state == 2) {
            report(callback);
        } else {
            callbacks.add(callback);
        }
    }

    /**
     * Runs the task on the main thread once init is done.
     */
    public void runOnInit(final Activity activity, final Runnable runnable) {
        if (state == 2) {
            // runOnUiThread runs the task immediately when called on the main thread and posts it
            // otherwise.
            activity.runOnUiThread(runnable);
        } else {
            // The wrapper keeps the activity referenced until init finishes.
            onInit.add(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(runnable);
                }
            });
        }
    }

    /**
     * How long the splash page shows its progress, in ms.
     */
    public long getSplashDuration() {
        return 3000;
    }

    /**
     * Asset paths of the policy pages the user must agree to; null slots are skipped.
     */
    public void setPolicyFiles(String[] files) {
        // Replaces any earlier list; a null array throws in the loop.
        policyFiles.clear();
        for (String file : files) {
            if (file != null) {
                policyFiles.add(file);
            }
        }
    }

    /**
     * Shows the policy pages in the activity until the user has agreed once.
     */
    public void bindActivity(Activity activity) {
        // The flag is per app, so once any activity records agreement, the dialog never shows
        // again.
        final SharedPreferences prefs = activity.getSharedPreferences("zenletia_policy", Context.MODE_PRIVATE);
        if (policyFiles.isEmpty() || prefs.getBoolean("agreed", false)) {
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cannot dismiss it; only the button ends it.
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String file : policyFiles) {
            WebView webView = new WebView(activity);
            webView.loadUrl("file:///android_asset/" + file);
            // Height 0 with weight 1 gives each page an equal share, e.g. two files each get half
            // of the height above the unweighted button.
            layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        Button agree = new Button(activity);
        agree.setText("Agree");
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before dismissing, so a later bindActivity finds it set.
                prefs.edit().putBoolean("agreed", true).apply();
                dialog.dismiss();
            }
        });
        layout.addView(agree);
        dialog.setContentView(layout);
        dialog.show();
        // Makes the dialog fill the screen, so the pages share all the height left above the
        // button.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }
}
