/*
 * Stand-in for the Radaee PDF SDK's Global settings (a commercial SDK that no registry serves). It holds the reader
 * settings the app reads and writes; the licence fields stay empty.
 */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static String mCompany = "";
    public static String mEmail = "";
    public static String mKey = "";
    /** Where the engine keeps its temporary files; set by Init. */
    public static String tmp_path;
    /** Colour (ARGB) of a search hit. */
    public static int findPrimaryColor = 0x400000FF;
    /** View type of the reader: 0 vertical, 1 horizontal, 3, 4 and 6 the dual layouts. */
    public static int def_view = 6;
    public static float zoomLevel = 3;
    public static float zoomStep = 1;

    public static boolean Init(Context context) {
        tmp_path = context.getCacheDir().getAbsolutePath();
        return true;
    }

    public static float sqrtf(float v) {
        return (float) Math.sqrt(v);
    }
}
