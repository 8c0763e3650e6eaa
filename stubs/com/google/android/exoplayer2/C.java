/*
 * Stand-in for ExoPlayer 2 (constants): the served versions lack the old API the app was written for. It keeps what it
 * is given; there is no playback engine here (a renderer is a host).
 */
package com.google.android.exoplayer2;

public final class C {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
