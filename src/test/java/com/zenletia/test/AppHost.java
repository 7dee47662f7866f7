package com.zenletia.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part as Android does: launches the manifest's launcher activity and starts each activity and
 * service the app asks for. An activity that finishes is paused, stopped and destroyed once the next one has
 * started; a service is created once and gets each start after that.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AppHost launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Runs the main looper as TestSupport.waitFor does, doing the host's part before each check, until the condition holds. */
    public void runUntil(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            step();
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper for the fake time in steps of 100 ms, doing the host's part after each. */
    public void runFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            TestSupport.idleFor(100);
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts what the app asked for since the last step. */
    public void step() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(classOf(next, Service.class), next).create().get());
            }
            services.get(name).onStartCommand(next, 0, ++startId);
        }
    }

    private void start(Intent intent) {
        ActivityController<? extends Activity> started = Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup();
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                activities.remove(c);
            }
        }
        activities.add(started);
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
