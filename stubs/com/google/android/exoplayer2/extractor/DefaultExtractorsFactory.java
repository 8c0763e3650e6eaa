/*
 * Stand-in for ExoPlayer 2 (the default extractors factory): the served versions lack the old API the app was written for. It keeps what it
 * is given; there is no playback engine here (a renderer is a host).
 */
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
