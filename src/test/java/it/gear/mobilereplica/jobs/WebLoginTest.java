package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.WebLoginActivity;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The drawer header opens the web login portal, whose finished page logs the app in; a session renewal
 * reopens it and hands the renewal's code back to the newsstand; a wrong password keeps the portal's form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class WebLoginTest {
    /** The browser's part, which Robolectric's WebView lacks: the user signs in on the portal's form, and the page
     * that the portal answers is shown with its title. Returns the login screen. */
    private static WebLoginActivity send(Intent start, String user, String password) throws Exception {
        WebLoginActivity login = Robolectric.buildActivity(WebLoginActivity.class, start).setup().get();
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/login/user/dummyuserMSAD/"));
        String finish = "http://127.0.0.1:18080/api/" + login.getString(R.string.login_url_finish_msad);
        HttpURLConnection post = (HttpURLConnection) new URL(finish).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("user=" + user + "&pwd=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String page = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", page.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        shadowOf(web).getWebViewClient().onPageFinished(web, post.getURL().toString());
        return login;
    }

    /** Signs in; returns the login screen's result. */
    private static Intent signIn(Intent start, String user, String password) throws Exception {
        WebLoginActivity login = send(start, user, password);
        assertTrue(login.isFinishing());
        return shadowOf(login).getResultIntent();
    }

    @Test
    public void portalLoginLogsInAndRenewalKeepsItsCode() throws Exception {
        Flags.on("use_msad_login", "use_msad_login_to_unblock");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        a.findViewById(R.id.user_login).performClick();
        Intent start = shadowOf(a).getNextStartedActivity();
        // a wrong password: the portal shows its form again, and the login stays open
        assertFalse(send(start, "sso-user", "wrong").isFinishing());
        shadowOf(a).receiveResult(start, Activity.RESULT_OK, signIn(start, "sso-user", "sso-pw"));
        assertTrue(AppTestSupport.until(() -> "sso-user".equals(DataHolder.mUser), 30));

        MobileReplicaController.webLogin_MSAD(a, 5725);
        AppTestSupport.dialog().findViewById(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive).performClick();
        Intent renew = shadowOf(a).getNextStartedActivity();
        Intent renewed = signIn(renew, "sso-user", "sso-pw");
        assertEquals(5725, renewed.getIntExtra("parameter", -1));
        assertEquals("sso-user", renewed.getStringExtra("userName"));
    }
}
