package com.zenletia.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Helpers for tests: main-looper waits and a reset of the singletons between tests of one JVM. */
public final class TestSupport {
    private static final String[] SINGLETONS = {
            "com.zenletia.common.sdk.SdkManager", "com.zenletia.sdk.base.AppState",
            "com.zenletia.lifecycle.ActivityRegistry", "com.zenletia.internal.sdk.base.FeatureRegistry",
            "com.zenletia.internal.sdk.base.MainHandler", "com.zenletia.internal.sdk.base.SdkConstants",
            "com.zenletia.sdk.base.core.SdkRegistry", "com.zenletia.sdk.base.http.HttpClient",
            "com.zenletia.sdk.base.util.ErrorReporter", "com.zenletia.sdk.login.LoginManager2",
            "com.zenletia.sdk.pay.PayApi", "com.zenletia.sdk.pay.ProductManager",
            "com.zenletia.pay.cache.PayOrderCache", "com.zenletia.pay.cache.PayOrderManager",
            "com.zenletia.internal.sdk.pay.PendingOrderRegistry", "com.zenletia.sdk.tpwel.SplashManager",
            "com.zenletia.internal.sdk.tpwel.LaunchRecordStore", "com.zenletia.stickmanarcher.UnityPlayerActivity",
            "com.android.billingclient.api.BillingClient", "com.facebook.AccessToken",
            "com.google.android.gms.auth.api.signin.GoogleSignIn",
            "com.tradplus.ads.base.config.ConfigLoadManager", "com.tradplus.ads.base.common.TPTaskManager"};

    private TestSupport() {
    }

    /** Runs the main looper (in steps of 50 ms of fake time) until the condition holds; HTTP answers arrive by a post. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Runs the main looper for the given fake time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app anew in this process, as its next start on a device: a cleared SDK and a new MainApp.onCreate. */
    public static void restartApp() {
        reset();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Clears the static state of the app and the stand-ins, so the next test's Application starts the SDK anew. */
    public static void reset() {
        try {
            for (String name : SINGLETONS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (Modifier.isFinal(mod)) {
                        if (value instanceof Collection) {
                            ((Collection<?>) value).clear();
                        } else if (value instanceof Map) {
                            ((Map<?, ?>) value).clear();
                        }
                    } else if (!field.getType().isPrimitive()) {
                        field.set(null, null);
                    } else if (field.getType() == int.class) {
                        field.setInt(null, 0);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
