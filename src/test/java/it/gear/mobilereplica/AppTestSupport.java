package it.gear.mobilereplica;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.gear.stubserver.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the replacement web service on the port the app's settings name, started once for the
 * whole run, and a wait that lets the app's main looper and background tasks run.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the stub server once per test run (the property survives Robolectric's class loaders). */
    public static synchronized void server() throws Exception {
        if (System.getProperty("stub.server.port") == null) {
            StubServer server = StubServer.start(18080, new File("stubs/server/data"));
            System.setProperty("stub.server.port", String.valueOf(server.port()));
        }
    }

    /** Runs the main looper (and real time for background tasks) until the condition holds; false on time-out. */
    public static boolean until(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
