/*
 * Checks that starting the application with ApiServer running for the whole class brings AppState
 * to state 2. It also checks that the server's config, the pay module and the product list are all
 * in place afterwards. TestSupport.reset runs after each test so singleton state from one test
 * does not carry into the next.
 */
package com.zenletia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.apistub.ApiServer;
import com.zenletia.common.app.MainApp;
import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.pay.PayManager;
import com.zenletia.sdk.base.AppState;
import com.zenletia.sdk.pay.ProductManager;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void startInitsTheSdkWithTheServerConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        // Init runs asynchronously, so the test polls until AppState reports 2, the same ready
        // state the other tests wait for before using SDK data.
        TestSupport.waitFor(() -> AppState.getInstance().getState() == 2);
        // The four ad_login entries come from the server's config; InitWithoutServerTest makes the
        // same lookup without a server and gets zero.
        assertEquals(4, FeatureRegistry.getInstance().getConfig().get("ad_login").size());
        assertTrue(PayManager.isStarted());
        assertEquals(4, ProductManager.getInstance().getProductCount());
        // The log line proves the init callbacks were told true, the success flag.
        assertTrue(ShadowLog.getLogsForTag("SdkApi").stream().anyMatch(l -> l.msg.equals("ZenletiaSdk.onInitSuccess: true")));
    }
}
