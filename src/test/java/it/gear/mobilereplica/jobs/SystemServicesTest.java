/*
 * Three independent checks of background services. A Firebase message is handed straight to the
 * messaging service. Device registration is triggered by the app start with a feature flag turned
 * on. The crash handler uploads a trace file left in the app's files folder. Each result is
 * observed from outside the app: through the shadow notification manager, the stub server's
 * recorded devices, and the trace file's removal.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.services.PushingMessageService;
import it.gear.mobilereplica.utils.exceptionhandler.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The start registers the device for push messages, a push message becomes a notification; a crash's trace
 * kept on the device is sent at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {
    @Test
    public void pushMessageIsShownAsANotification() {
        Bundle data = new Bundle();
        // The gcm.n.* keys are the fields RemoteMessage reads its notification title and body
        // from.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New issue");
        data.putString("gcm.n.body", "December is out");
        PushingMessageService service = Robolectric.setupService(PushingMessageService.class);
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) needs at least one posted notification; with none, the test fails on an index
        // error before reaching the assert.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("December is out", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void theStartRegistersTheDeviceForPushMessages() throws Exception {
        // The flag is turned on before the start runs, so the start already sees it.
        it.gear.mobilereplica.Flags.on("enable_push_notification");
        AppTestSupport.start();
        // The whole registration line must match exactly, spaces included; the wait ends as soon
        // as the stub server has recorded it.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.stubServer().pushDevices.contains("5f2b8c1d9e3a7046 YOUR_GCM_SENDER_ID it.gear.mobilereplica"), 10));
    }

    @Test
    public void keptCrashTraceIsPostedToTheReportAddress() throws Exception {
        AppTestSupport.server();
        Context ctx = RuntimeEnvironment.getApplication();
        // The trace is written to the app's files folder, with a name ending in .stacktrace, which
        // is where the handler is expected to look.
        File trace = new File(ctx.getFilesDir(), "1.stacktrace");
        try (FileWriter w = new FileWriter(trace)) {
            w.write("java.lang.IllegalStateException: test");
        }
        // The report address is read from resources, so the upload goes wherever that string
        // points.
        assertTrue(ExceptionHandler.register(ctx, ctx.getString(R.string.crash_report_url)));
        // The file disappears once the trace has been sent, so its removal is the signal that the
        // post happened.
        assertTrue(AppTestSupport.until(() -> !trace.exists(), 10));
        assertFalse(trace.exists());
    }
}
