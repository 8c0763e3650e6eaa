package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server's one social command shows a button that opens its page, or says that there is no network. The
 * newsstand asks for the commands before it knows the server's address on a first start, so they come with the next
 * load (here the one after logging in). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class SocialTest {
    @Test
    public void socialButtonOpensTheServersPageOrReportsNoNetwork() throws Exception {
        Flags.on("show_twitter");
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.login(a, "bob", "bob-pw");
        View button = a.findViewById(R.id.floating_btn_one_social);
        assertTrue(AppTestSupport.until(() -> button.getVisibility() == View.VISIBLE, 30));
        button.performClick();
        WebView page = AppTestSupport.dialog().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:18080/api/social/news", shadowOf(page).getLastLoadedUrl());
        AppTestSupport.dialog().dismiss();

        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        button.performClick();
        assertNotNull(AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), a.getString(R.string.no_internet_connection_social) + "News!"));
    }
}
