package com.cyrerel.tripeaks;

/**
 * String ids of the dialogs: notice message and its OK button, exit title, restart question, and
 * the yes and no buttons the exit and restart dialogs share.
 */
class IconImageIds {
    static final int iconImage0 = R.string.notice_message;
    static final int iconImage1 = R.string.exit_title;
    static final int iconImage2 = R.string.no;
    static final int iconImage3 = R.string.ok;
    static final int iconImage4 = R.string.restart_question;
    static final int iconImage5 = R.string.yes;
}
