package ru.zaldevel;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stub.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh API stand-in on 127.0.0.1, found through helix.host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "7f3c2a10-5b4e-4d1a-9c6e-2e8b1f0a4d01";
    protected ApiServer api;

    @Before
    public void startStandIn() throws Exception {
        api = ApiServer.start(0);
        System.setProperty("helix.host", api.url());
    }

    @After
    public void stopStandIn() {
        api.stop();
    }

    /** Lets the main looper and the background requests run until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
