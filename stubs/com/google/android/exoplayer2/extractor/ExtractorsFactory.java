/*
 * Stand-in for ExoPlayer 2 (an extractors factory): the served versions lack the old API the app was written for. It keeps what it
 * is given; there is no playback engine here (a renderer is a host).
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
