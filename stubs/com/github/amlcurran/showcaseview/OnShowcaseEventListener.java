/*
 * Stand-in for ShowcaseView (the served versions lack the members the app calls): what a tour tells its owner.
 */
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
