/*
 * Opens the newsstand's navigation drawer and clicks two of its rows, checking the screen each one
 * starts. The Information row leads to SettingsActivity, whose preference list must show five
 * entries once its fragment is attached. The About row starts HtmlActivity, which must take the
 * About title and load the English About constant into its WebView. The drawer is opened again,
 * without animation, before each row is clicked.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.HtmlActivity;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SettingsActivity;
import it.gear.mobilereplica.utils.MRConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawer's Information section opens the settings, whose pages and the About page open as web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class DrawerTest {
    /**
     * The title text is a child of the clickable row, so the row is its parent; if no text
     * matches, byText returns null and this line throws.
     */
    private static View row(MobileReplicaActivity a, String title) {
        View text = AppTestSupport.byText(a.findViewById(R.id.drawer), title);
        return (View) text.getParent();
    }

    @Test
    public void informationAndAboutSectionsOpenTheirScreens() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);

        row(a, a.getString(R.string.info)).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        // The intent is resolved through the package manager, so the check holds whether it names
        // the class outright or an action the settings screen handles.
        assertEquals(SettingsActivity.class.getName(), a.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The settings fragment is attached after setup, so the list is read only once it appears.
        AppTestSupport.until(() -> s.getFragmentManager().findFragmentById(android.R.id.content) != null, 5);
        assertEquals(5, ((android.widget.ListView) s.findViewById(android.R.id.list)).getAdapter().getCount());

        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        row(a, a.getString(R.string.about)).performClick();
        Intent about = shadowOf(a).getNextStartedActivity();
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, about).setup().get();
        assertEquals(a.getString(R.string.about), page.getTitle().toString());
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MRConstants.ABOUT_US_EN, shadowOf(web).getLastLoadedUrl());
        // Opening and closing the asset shows the English About page is packaged; a missing file
        // throws.
        a.getAssets().open("about/about_en.html").close();
    }
}
