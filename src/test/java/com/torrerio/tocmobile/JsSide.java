package com.torrerio.tocmobile;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.rules.ExternalResource;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Plays the app's JavaScript side for module tests: launches MainActivity under the app, gives a
 * React context with that activity as current, takes the modules from the MyReactpackge that the
 * app's ReactInstanceManager holds, answers Arguments with Java-only maps and records events.
 */
public class JsSide extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public ReactApplicationContext context;
    public final List<Object[]> events = new ArrayList<>();
    private final Map<String, NativeModule> modules = new HashMap<>();
    private MockedStatic<Arguments> arguments;

    @Override
    protected void before() throws InterruptedException {
        arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createMap).thenAnswer(i -> new JavaOnlyMap());
        arguments.when(Arguments::createArray).thenAnswer(i -> new JavaOnlyArray());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MainApplication app = (MainApplication) activity.getApplication();
        // the app's own React context stops at the JS engine, in its own thread: let it end first
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("create_react_context")) {
                thread.join();
            }
        }
        context = new ReactApplicationContext(app);
        CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        RCTDeviceEventEmitter emitter = (name, data) -> {
            synchronized (events) {
                events.add(new Object[]{name, data});
            }
        };
        doReturn(emitter).when(catalyst).getJSModule(RCTDeviceEventEmitter.class);
        context.initializeWithInstance(catalyst);
        context.onHostResume(activity);
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof MyReactpackge) {
                for (NativeModule module : ((MyReactpackge) reactPackage).createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    @Override
    protected void after() {
        arguments.close();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    /** The data of the events named so, in order. */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    found.add(event[1]);
                }
            }
        }
        return found;
    }

    /** Calls a module's method as the JavaScript side does, and waits for what it resolves. */
    public static <T> T call(Consumer<Promise> method) throws InterruptedException {
        Result result = new Result();
        method.accept(result.promise);
        return result.get();
    }

    /** A promise as the JavaScript side holds it. */
    public static class Result {
        private final CountDownLatch done = new CountDownLatch(1);
        private Object value;
        public final Promise promise = new PromiseImpl(args -> {
            value = args[0];
            done.countDown();
        }, args -> done.countDown());

        public boolean isDone() {
            return done.getCount() == 0;
        }

        /** Waits up to 20 s for the value, running the main looper meanwhile. */
        @SuppressWarnings("unchecked")
        public <T> T get() throws InterruptedException {
            for (int i = 0; i < 2000 && !isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            assertTrue("promise settled", isDone());
            return (T) value;
        }
    }
}
