package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.tv.activities.PlaybackOverlayActivity;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.media.MediaPlayerGlue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A streamed video plays in the phone's video player, and on the TV in the app's own player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String STREAM = "http://127.0.0.1:18080/api/static/news.mp4";

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void phonePlaysTheStreamInTheDevicesVideoPlayer() throws Exception {
        MobileReplicaActivity a = AppTestSupport.newsstand().get();
        AppTestSupport.tap(a, R.string.play);
        assertTrue(AppTestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30));
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse(STREAM), player.getData());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-television")
    public void tvDetailsPlayTheStreamInTheAppsPlayer() throws Exception {
        // As the TV app ships: a streamed issue is played from the issue the newsstand list carries; its card shows that title.
        TVMainActivity main = AppTestSupport.tvBrowse();
        View browse = main.getWindow().getDecorView();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(browse, "January 2026") != null, 30));
        View card = AppTestSupport.byText(browse, "January 2026");
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        assertTrue(AppTestSupport.until(() -> shadowOf(main).peekNextStartedActivity() != null, 30));
        TVDetailViewActivity detail = Robolectric.buildActivity(TVDetailViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View root = detail.getWindow().getDecorView();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(root, detail.getString(R.string.play)) != null, 30));
        AppTestSupport.byText(root, detail.getString(R.string.play)).performClick();
        assertTrue(AppTestSupport.until(() -> shadowOf(detail).peekNextStartedActivity() != null, 30));
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlaybackOverlayActivity.class.getName(), play.getComponent().getClassName());

        // The device's media player is the host's: it knows this stream as a two-minute video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(detail, Uri.parse(STREAM)), new ShadowMediaPlayer.MediaInfo(120000, 0));
        PlaybackOverlayActivity overlay = Robolectric.buildActivity(PlaybackOverlayActivity.class, play).setup().get();
        MediaPlayerGlue glue = ReflectionHelpers.getField(overlay.getFragmentManager().getFragments().get(0), "mMediaPlayerGlue");
        assertTrue(AppTestSupport.until(glue::isPlaying, 10));
        assertEquals("January 2026", glue.getTitle());
    }
}
