package com.zenletia.start;

import com.zenletia.apistub.ApiServer;
import com.zenletia.test.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its host would: the API stand-in first, then the manifest's Application (created by
 * Robolectric) and, through AppHost, the launcher activity and each activity and service the app asks for, in
 * Android's order; it runs the main looper for 30 s of fake time, then prints the log and the top activity.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void start() {
        AppHost host = new AppHost().launch();
        host.runFor(30000);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.type + " " + item.tag + ": " + item.msg);
        }
        System.out.println("Top activity: " + host.top().getClass().getName());
    }
}
