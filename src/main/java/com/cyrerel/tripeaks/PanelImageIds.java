package com.cyrerel.tripeaks;

/**
 * Sound ids: panelImageOne is the win sound (soundPool), panelImageTwo the card-move sound
 * (effectSoundPool).
 */
class PanelImageIds {
    static final int panelImageOne = R.raw.win;
    static final int panelImageTwo = R.raw.move;
}
