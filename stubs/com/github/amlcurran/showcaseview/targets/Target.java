/*
 * Stand-in for ShowcaseView (the served versions lack the members the app calls): what a tour step points at.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {
    Target NONE = new Target() {
        @Override
        public Point getPoint() {
            return new Point(1000000, 1000000);
        }
    };

    Point getPoint();
}
