package com.cyrerel.tripeaks;

/**
 * Id of the content layout's root RelativeLayout, which holds the GL view.
 */
class BackgroundImageIds {
    static final int backgroundImage = R.id.rootLayout;
}
