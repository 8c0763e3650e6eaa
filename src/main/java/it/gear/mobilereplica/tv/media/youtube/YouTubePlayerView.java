/*
 * Builds an HTML page around the IFrame API and loads it with a YouTube base URL, then drives the
 * player by running JavaScript in the page. The page calls back through the "Android" bridge:
 * state changes are posted to the main thread, where they update the playing flags and notify the
 * registered callbacks, and the time is polled every 500 ms into mCurrentTime. getCurrentPosition
 * therefore returns the last polled value, which can lag the player by up to half a second.
 */
package it.gear.mobilereplica.tv.media.youtube;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a YouTube video in a web view through YouTube's IFrame player; the page reports the player's state
 * and time back through a JavaScript bridge. Positions are in seconds.
 */
public class YouTubePlayerView extends WebView implements TvPlayer {
    /**
     * These are the IFrame API's state codes for ended and playing; other states count as not
     * playing.
     */
    private static final int ENDED = 0, PLAYING = 1;

    public float mVolume = 1;
    public boolean isVideoPlaying;
    public boolean isVideoStarted;
    /**
     * Volatile because the bridge writes it on a thread other than the one that reads it.
     */
    private volatile long mCurrentTime;
    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        addJavascriptInterface(new Bridge(), "Android");
    }

    /** Loads the video of this id (any query after it is dropped). */
    public void loadVideo(String videoId) {
        // For example, "abc123?t=30" becomes "abc123".
        String id = videoId.contains("?") ? videoId.substring(0, videoId.indexOf('?')) : videoId;
        String html = "<html><body style='margin:0;background:#000'><div id='player'></div>"
                + "<script src='https://www.youtube.com/iframe_api'></script><script>var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',videoId:'" + id + "',"
                + "playerVars:{autoplay:1,controls:0,rel:0},events:{onStateChange:function(e){Android.onState(e.data);}}});"
                + "setInterval(function(){if(player&&player.getCurrentTime)Android.onTime(player.getCurrentTime());},500);}"
                + "</script></body></html>";
        loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    private void js(String call) {
        // The if(player) guard turns calls made before the IFrame API has created the player into
        // no-ops instead of script errors.
        evaluateJavascript("if(player){" + call + "}", null);
    }

    @Override
    public void play() {
        js("player.playVideo();");
    }

    @Override
    public void pause() {
        js("player.pauseVideo();");
    }

    @Override
    public void seekTo(long position) {
        // Negative positions are clamped to 0 seconds.
        js("player.seekTo(" + Math.max(0, position) + ",true);");
    }

    @Override
    public long getCurrentPosition() {
        return mCurrentTime;
    }

    @Override
    public void setVolume(float volume) {
        // Scales a 0 to 1 volume to the player's 0 to 100 range, e.g. 0.5 becomes 50.
        js("player.setVolume(" + (int) (volume * 100) + ");");
    }

    @Override
    public void registerCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    private final class Bridge {
        @JavascriptInterface
        public void onState(final int state) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    isVideoPlaying = state == PLAYING;
                    // Iterating over a copy lets a callback register or unregister during the
                    // loop.
                    for (Callback c : new ArrayList<Callback>(mCallbacks)) {
                        if (state == PLAYING && !isVideoStarted) c.onStarted();
                        if (state == ENDED) c.onCompleted();
                    }
                    // isVideoStarted is set only after the loop, so every callback sees the first
                    // PLAYING state as a start and later ones do not; ENDED does not reset it.
                    if (state == PLAYING) isVideoStarted = true;
                }
            });
        }

        @JavascriptInterface
        public void onTime(float seconds) {
            // The fraction is dropped, so 12.7 seconds is stored as 12.
            mCurrentTime = (long) seconds;
        }
    }
}
