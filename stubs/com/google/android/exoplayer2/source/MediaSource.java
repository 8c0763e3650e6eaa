/*
 * Stand-in for ExoPlayer 2 (a media source): the served versions lack the old API the app was written for. It keeps what it
 * is given; there is no playback engine here (a renderer is a host).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
