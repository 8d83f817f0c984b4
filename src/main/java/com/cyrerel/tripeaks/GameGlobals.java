package com.cyrerel.tripeaks;

/**
 * State shared by every screen: the screen shown (0 title, 1 menu, 2 table, 3 settings, 4 mode
 * select) and the one texture loader they all draw with.
 */
class GameGlobals {
    static int currentLevel;
    static CardTextureLoader textureLoader = new CardTextureLoader();
}
