/*
 * Exercises ActivityRegistry and the dispatch classes. Each activity gets a ComponentStore held in
 * a top-first ActivityStack, and lifecycle events reach every registered ActivityCallback. Each
 * window's callback becomes a DispatchingWindowCallback that runs pre hooks, then the activity's
 * own handler, then post hooks. The recorder proxies log every hook call and answer boolean hooks
 * from the consume set. That lets a test choose which hook swallows an event by adding the hook's
 * method name to consume. The registry is a shared singleton reset by TestSupport after each test.
 */
package com.zenletia.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.zenletia.apistub.ApiServer;
import com.zenletia.lifecycle.ActivityCallback;
import com.zenletia.lifecycle.ActivityLifecycleCallback;
import com.zenletia.lifecycle.ActivityRegistry;
import com.zenletia.lifecycle.ComponentStore;
import com.zenletia.stickmanarcher.UnityPlayerActivity;
import com.zenletia.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** ActivityRegistry tracks every activity and routes its window events through the global CallbackDispatcher. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDispatchTest {
    /**
     * Hook calls as tag plus method name, in the order the dispatcher made them.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Method names of boolean hooks that should return true, which marks the event as consumed.
     */
    private final Set<String> consume = new HashSet<>();
    private ActivityRegistry registry;

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Before
    public void setUp() {
        registry = ActivityRegistry.getInstance();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void activitiesAreTrackedAndDispatched() {
        registry.addCallback(recorder("g:"));
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        ComponentStore gameNode = registry.getStore(game.get());
        // The plain activity was set up last, so its store is the top of the stack.
        assertSame(registry.getStore(plain.get()), registry.getTopActivity());
        assertSame(game.get(), gameNode.getActivity());
        // Restarting the game activity brings its store back to the top.
        game.pause().stop().restart();
        assertSame(gameNode, registry.getTopActivity());
        log.clear();
        plain.pause().stop().destroy();
        // Destroying the plain activity still reaches the callback, and afterwards the registry no
        // longer has a store for it.
        assertEquals("[g:onActivityPaused, g:onActivityStopped, g:onActivityDestroyed]", log.toString());
        assertNull(registry.getStore(plain.get()));
        // With the plain store gone, gameNode is the only entry, so its next link, which points
        // toward the bottom, is null.
        assertNull(gameNode.next);
        // The window callback was swapped for a DispatchingWindowCallback tied to the activity's
        // own store.
        DispatchingWindowCallback window = (DispatchingWindowCallback) game.get().getWindow().getCallback();
        assertSame(gameNode, window.activityNode);
        log.clear();
        assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        window.onWindowFocusChanged(true);
        // Key events log a pre and a post hook around the activity, while a focus change has a
        // single hook.
        assertEquals("[g:preDispatchKeyEvent, g:postDispatchKeyEvent, g:onWindowFocusChanged]", log.toString());
    }

    @Test
    public void eventsPassCallbacksBeforeAndAfterTheActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DispatchingWindowCallback window = (DispatchingWindowCallback) activity.getWindow().getCallback();
        // wrapped holds the activity's original window callback. The proxy below delegates to it,
        // logs "act" and stores the return value of every dispatch method in result[0], so the
        // test can see where the activity runs between the hooks.
        Window.Callback inner = window.wrapped;
        Object[] result = new Object[1];
        window.wrapped = (Window.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (p, m, a) -> {
                    Object r = m.invoke(inner, a);
                    if (m.getName().startsWith("dispatch")) {
                        log.add("act");
                        result[0] = r;
                    }
                    return r;
                });
        registry.addCallback(recorder("a:"));
        registry.addCallback(recorder("b:"));
        long now = SystemClock.uptimeMillis();
        KeyEvent key = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // Each dispatch method is looked up by name, with the parameter type chosen by the Key
        // prefix. A new kind therefore needs its name here and pre/post hooks of the same name on
        // ActivityCallback.
        for (String kind : new String[]{"KeyEvent", "KeyShortcutEvent", "TouchEvent", "TrackballEvent", "GenericMotionEvent"}) {
            Method dispatch = DispatchingWindowCallback.class.getMethod("dispatch" + kind,
                    kind.startsWith("Key") ? KeyEvent.class : MotionEvent.class);
            Object event = kind.startsWith("Key") ? key : motion;
            String pre = "preDispatch" + kind;
            String post = "postDispatch" + kind;
            consume.clear();
            log.clear();
            Object handled = dispatch.invoke(window, event);
            // With no hook consuming, dispatch returns exactly what the activity returned. Both
            // callbacks see pre, then the activity, then post, in registration order.
            assertEquals(kind, result[0], handled);
            assertEquals("[a:" + pre + ", b:" + pre + ", act, a:" + post + ", b:" + post + "]", log.toString());
            consume.add(pre);
            log.clear();
            // When a's pre hook returns true, dispatch returns true at once, skipping b's pre
            // hook, the activity and all post hooks.
            assertTrue(kind, (Boolean) dispatch.invoke(window, event));
            assertEquals("[a:" + pre + "]", log.toString());
            consume.clear();
            consume.add(post);
            log.clear();
            // A consuming post hook stops the remaining post hooks but not the activity, and
            // dispatch still reports true.
            assertTrue(kind, (Boolean) dispatch.invoke(window, event));
            assertEquals("[a:" + pre + ", b:" + pre + ", act, a:" + post + "]", log.toString());
        }
    }

    @Test
    public void lifecycleReachesEveryCallbackAndAddsWaitForTheDispatch() {
        // The dispatcher's callbacks list and dispatchDepth are read directly to check that adds
        // made during a dispatch are held back.
        final CallbackDispatcher dispatcher = registry.callbackDispatcher;
        final ActivityCallback late = recorder("late:");
        registry.addCallback(recorder("a:"));
        // While onActivityCreated is being dispatched, this callback adds late and starts a nested
        // focus dispatch; late must not be in the list yet.
        registry.addCallback(new ActivityLifecycleCallback() {
            @Override
            public void onActivityCreated(ComponentStore node) {
                registry.addCallback(late);
                dispatcher.onWindowFocusChanged(node, true);
                assertFalse(dispatcher.callbacks.contains(late));
            }
        });
        registry.addCallback(recorder("b:"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // Order: a's created hook, then the nested focus dispatch to a and b, then b's created
        // hook. The anonymous callback logs nothing, and late is absent throughout.
        assertEquals("[a:onActivityCreated, a:onWindowFocusChanged, b:onWindowFocusChanged, b:onActivityCreated]",
                log.toString());
        // Depth is back to zero after the nested dispatch, and by the next event late has joined,
        // receiving onActivityStarted last.
        assertEquals(0, dispatcher.dispatchDepth);
        log.clear();
        controller.start();
        assertEquals("[a:onActivityStarted, b:onActivityStarted, late:onActivityStarted]", log.toString());
        try {
            // A null callback is rejected with IllegalArgumentException.
            registry.addCallback(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void stackKeepsTopFirstOrder() {
        // push puts a node at index 0. bringToFront moves an activity's store to index 0 and
        // returns it, or returns null for an activity not in the stack. remove relinks the
        // neighbours.
        ActivityStack stack = new ActivityStack();
        ComponentStore a = node();
        ComponentStore b = node();
        ComponentStore c = node();
        stack.push(a);
        assertEquals(1, stack.size());
        stack.push(b);
        stack.push(c);
        assertEquals(3, stack.size());
        assertSame(c, stack.getAt(0));
        assertSame(a, stack.getAt(2));
        // a moves from index 2 to the top, giving the order a, c, b.
        assertSame(a, stack.bringToFront(a.getActivity()));
        assertSame(c, stack.getAt(1));
        assertSame(b, stack.getAt(2));
        // Calling it again for the store already on top still returns that store.
        assertSame(a, stack.bringToFront(a.getActivity()));
        assertNull(stack.bringToFront(node().getActivity()));
        stack.remove(c);
        // Removing c links a and b directly; next points toward the bottom and previous toward the
        // top.
        assertSame(b, a.next);
        assertSame(a, b.previous);
        assertEquals(2, stack.size());
        stack.remove(a);
        assertSame(b, stack.getTop());
        // b is now the top entry, so it has no previous link.
        assertNull(b.previous);
        stack.remove(b);
        assertNull(stack.getTop());
        assertEquals(0, stack.size());
        try {
            // getAt on an empty stack throws IndexOutOfBoundsException.
            stack.getAt(0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    private ComponentStore node() {
        // Wraps an activity that was never started, used only as a stack entry.
        return new ComponentStore(Robolectric.buildActivity(Activity.class).get());
    }

    private ActivityCallback recorder(String tag) {
        // Builds an ActivityCallback that logs each interface call as tag plus method name.
        // Boolean hooks return true only if named in consume, and everything else returns null.
        // Object methods are answered without logging: equals compares identity, hashCode is a
        // constant, and toString gives the tag. This lets the registry store and compare the
        // proxies without adding log entries.
        return (ActivityCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActivityCallback.class}, (p, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : tag;
                    }
                    log.add(tag + m.getName());
                    return m.getReturnType() == boolean.class ? consume.contains(m.getName()) : null;
                });
    }
}
