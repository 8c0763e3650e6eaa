package it.gear.mobilereplica.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: boots the app's launcher activity under Robolectric (the Android host here) and drives it with
 * commands, the way a person would use the app. Commands come as arguments, or from standard input with -i:
 * dump, click ID|TEXT, longclick ID|TEXT, type ID TEXT, menu ID, back, wait SECONDS, screenshot FILE.png, quit.
 * Robolectric builds its sandbox only from a JUnit runner, so the host side runs as {@link AppHost} through JUnitCore;
 * the commands travel in a system property because the sandbox loads its own copy of that class.
 */
public class AppLauncher {
    public static void main(String[] args) {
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
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
