package it.gear.mobilereplica.tv.media.youtube;

/**
 * A video player driven by the TV remote.
 */
public interface TvPlayer {
    void play();

    void pause();

    void seekTo(long position);

    long getCurrentPosition();

    void setVolume(float volume);

    void registerCallback(Callback callback);

    void unregisterCallback(Callback callback);

    /** What a player tells its owner; each step does nothing unless overridden. */
    abstract class Callback {
        public void onStarted() {
        }

        public void onCompleted() {
        }
    }
}
