package com.cyrerel.tripeaks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher does, runs frames through the GL stand-in and taps the GL
 * view at the screen positions of its sprites.
 */
abstract class GameHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    TriPeaksView view;

    /** The game keeps its state in statics, which outlive an activity within one process. */
    @Before
    public void defaultSettings() {
        TriPeaksView.soundEnabled = true;
        TriPeaksView.clockShown = true;
        TriPeaksView.effectsOn = true;
        TriPeaksView.themeIndex = 0;
        TriPeaksView.timerRunning = false;
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        view = (TriPeaksView) activity.rootLayout.getChildAt(0);
    }

    /** Starts the game and deals from one of the title screen's two game buttons. */
    void startGame(boolean faceDown) {
        start();
        tap(faceDown ? view.faceDownButton : view.faceUpButton);
        idle(3000);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps at a point in world units, then lets the press animation run. */
    void tapAt(float x, float y) {
        float px = view.surfaceWidth / 2f + x / TriPeaksView.scale * view.pixelScale * 4.5f;
        float py = view.surfaceHeight / 2f - y * view.pixelScale * 8f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        idle(600);
    }

    void tap(CardSprite sprite) {
        tapAt((sprite.left + sprite.right) / 2, (sprite.top + sprite.bottom) / 2);
    }

    void tapSlot(int slot) {
        tapAt((TriPeaksView.slotMinX[slot] + TriPeaksView.slotMaxX[slot]) / 2,
                (TriPeaksView.slotMaxY[slot] + TriPeaksView.slotMinY[slot]) / 2);
    }

    /** Puts card id on a tableau slot, as shuffleDeck deals it in the face-down game. */
    static void placeCard(int slot, int id) {
        TriPeaksView.tableauCards[slot] = id;
        TriPeaksView.tableauRanks[slot] = id % 13;
        TriPeaksView.tableauIds[slot] = id;
    }

    /** Asserts the u, v of the first corner of a slot's quad as buildCardQuads last wrote it. */
    static void assertShows(int slot, float u, float v) {
        assertEquals(u, TriPeaksView.cardVertices[slot * 30 + 3], 0.0f);
        assertEquals(v, TriPeaksView.cardVertices[slot * 30 + 4], 0.0f);
    }

    static void assertShowsCard(int slot, int id) {
        assertShows(slot, CardTextureLoader.cardU0[id], CardTextureLoader.cardV0[id]);
    }
}
