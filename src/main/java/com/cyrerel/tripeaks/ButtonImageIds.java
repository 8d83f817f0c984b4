package com.cyrerel.tripeaks;

/**
 * Layout id that MainActivity sets as its content view.
 */
class ButtonImageIds {
    static final int buttonImage = R.layout.activity_main;
}
