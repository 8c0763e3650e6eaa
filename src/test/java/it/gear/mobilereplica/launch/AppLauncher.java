package it.gear.mobilereplica.launch;

import it.gear.stubserver.StubServer;

import org.junit.runner.JUnitCore;

import java.io.File;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: boots the app's launcher activity under Robolectric (the Android host here) and drives it with
 * commands, the way a person would use the app. Commands come as arguments, or from standard input with -i (the
 * README's table lists them).
 * Robolectric builds its sandbox only from a JUnit runner, so the host side runs as {@link AppHost} through JUnitCore;
 * the commands travel in a system property because the sandbox loads its own copy of that class.
 * The replacement web service (stubs/server) starts first, on the port the app's settings name (18080).
 */
public class AppLauncher {
    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("app.port", 18080), new File(System.getProperty("app.data", "stubs/server/data")));
        StringBuilder commands = new StringBuilder();
        for (String a : args) {
            if (commands.length() > 0) commands.append('\n');
            commands.append(a.replace(';', '\n'));
        }
        System.setProperty("app.commands", commands.toString());
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
