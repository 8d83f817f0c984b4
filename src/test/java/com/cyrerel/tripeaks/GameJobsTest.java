/*
 * Drives the game as a player would: each test starts MainActivity through GameHarness, taps
 * sprites or table slots, and advances the main looper so frames run. It then checks the static
 * state of TriPeaksView, GameGlobals and MainActivity, and the texture coordinates written into
 * the quads. Saved settings are put into shared preferences before start, to check that they are
 * loaded. Dialogs are found through ShadowAlertDialog and started intents through the activity's
 * shadow.
 */
package com.cyrerel.tripeaks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test for each thing a player does. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest extends GameHarness {

    /**
     * The Robolectric application context, used to write preferences and to read string resources.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clicks the button, then idles 100 ms so the work the click posts runs before the test
     * asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    /**
     * Counts the entries that are not 99; a slot is set to 99 when the table is cleared below, and
     * a card played from a slot leaves 99 behind.
     */
    private static int count(int[] cards) {
        int n = 0;
        for (int card : cards)
            if (card != 99)
                n++;
        return n;
    }

    @Test
    public void startShowsTitleScreenAndLoadsSavedSettings() {
        // Each setting sits in a preference file named like its key; commit writes at once, so the
        // values are in place before start reads them.
        app().getSharedPreferences("prefSound", 0).edit().putBoolean("prefSound", false).commit();
        app().getSharedPreferences("prefTime", 0).edit().putBoolean("prefTime", false).commit();
        app().getSharedPreferences("prefEffect", 0).edit().putBoolean("prefEffect", false).commit();
        app().getSharedPreferences("prefCardBack", 0).edit().putInt("prefCardBack", 1).commit();

        start();

        assertTrue(activity.initialized);
        assertNotNull(view);
        assertEquals(0, GameGlobals.currentLevel);
        assertTrue(view.surfaceWidth > 0 && view.surfaceHeight > 0);
        assertNotEquals(0, view.frameTime);
        assertFalse(TriPeaksView.soundEnabled);
        assertFalse(TriPeaksView.clockShown);
        assertFalse(TriPeaksView.effectsOn);
        assertEquals(1, TriPeaksView.themeIndex);
    }

    @Test
    public void faceUpGameDealsTheTableThenTakesTaps() {
        // startGame idles 3 s, long enough for the whole deal to finish, as the dealing and
        // dealtCount checks confirm.
        startGame(false);

        assertEquals(2, GameGlobals.currentLevel);
        assertTrue(TriPeaksView.faceUpMode);
        assertFalse(TriPeaksView.dealing);
        assertEquals(28, TriPeaksView.dealtCount);
        assertEquals(28, count(TriPeaksView.tableauCards));
        assertNotEquals(99, TriPeaksView.stockCard);
        // That is 24 cards in stockCards: the 52 of the deck less the 28 on the tableau.
        assertEquals(23, count(TriPeaksView.stockCards) - 1);
        assertTrue(TriPeaksView.timerRunning);
        // In the face-up game, every tableau quad shows its own card's face.
        for (int slot = 0; slot < 28; slot++)
            assertShowsCard(slot, TriPeaksView.tableauCards[slot]);

        // A lost GL context takes every texture with it; the new context loads them again.
        int atlas = GameGlobals.textureLoader.cardAtlasTexture;
        ((ShadowGLRenderThread) Shadow.extract(view)).loseContext();
        // Lets the new context come up and load its textures before the atlas name is compared.
        idle(100);
        assertNotEquals(atlas, GameGlobals.textureLoader.cardAtlasTexture);
        assertEquals(2, GameGlobals.currentLevel);
        assertShowsCard(5, TriPeaksView.tableauCards[5]);

        // Slot 30 is the stock pile; one tap moves stockIndex from 0 to 1.
        tapSlot(30);
        assertEquals(1, TriPeaksView.stockIndex);
    }

    @Test
    public void faceDownGameFreesTheBottomRowAndFlipsUncoveredCards() {
        startGame(true);

        // Only the bottom row, slots 18 to 27, starts out free.
        for (int slot = 0; slot < 28; slot++)
            assertEquals(slot >= 18, TriPeaksView.tableauFreed[slot]);
        // Slot 9 is covered, so it shows the back of theme 0, the theme set by defaultSettings.
        assertShows(9, CardTextureLoader.backU0[0], CardTextureLoader.backV0[0]);

        // Card 6 has rank 6, one above the foundation's 5, and card 18 has rank 5 (18 % 13), one
        // below the 6 it then meets. Slots 18 and 19 are the two cards that cover slot 9.
        TriPeaksView.foundationRank = 5;
        placeCard(18, 6);
        placeCard(19, 18);
        tapSlot(18);
        // With one of its two covering cards gone, slot 9 stays covered.
        assertFalse(TriPeaksView.tableauFreed[9]);
        tapSlot(19);

        assertTrue(TriPeaksView.tableauFreed[9]);
        assertFalse(TriPeaksView.bottomCards[9].done);
        assertShowsCard(9, TriPeaksView.tableauCards[9]);
    }

    @Test
    public void freeCardOneRankAwayGoesToTheFoundation() {
        startGame(false);
        // After card 6 plays, card 7 is one rank away but sits in covered slot 0, and card 9 is
        // free but three ranks away, so neither may move.
        TriPeaksView.foundationRank = 5;
        placeCard(20, 6);
        placeCard(0, 7);
        placeCard(21, 9);

        tapSlot(20);
        assertEquals(6, TriPeaksView.stockCard);
        assertEquals(6, TriPeaksView.foundationRank);
        assertEquals(99, TriPeaksView.tableauCards[20]);
        assertShowsCard(28, 6);
        // With effects on, playing the card starts a visible burst at the slot it left.
        assertTrue(TriPeaksView.landingBursts[20].hasVisible);

        tapSlot(0);
        tapSlot(21);
        assertEquals(6, TriPeaksView.stockCard);
        assertEquals(7, TriPeaksView.tableauCards[0]);
        assertEquals(9, TriPeaksView.tableauCards[21]);
    }

    @Test
    public void stockTapDealsTheNextCardUntilTheStockIsEmpty() {
        startGame(false);
        // Index 0 is the card already on the foundation, so the next tap deals index 1.
        int next = TriPeaksView.stockCards[1];

        tapSlot(30);
        assertEquals(next, TriPeaksView.stockCard);
        assertEquals(next % 13, TriPeaksView.foundationRank);
        // 23 - stockIndex is the number of cards left to deal: 22 after one tap.
        assertEquals(22, 23 - TriPeaksView.stockIndex);
        assertFalse(TriPeaksView.cardMoving);

        // Jumps ahead so the next tap deals stockCards[23], the last card.
        TriPeaksView.stockIndex = 22;
        int last = TriPeaksView.stockCards[23];
        tapSlot(30);
        assertEquals(last, TriPeaksView.stockCard);
        assertShowsCard(28, last);
        // Once the stock is empty, slot 30 shows the empty-slot cell.
        assertShows(30, GameGlobals.textureLoader.tint0, GameGlobals.textureLoader.tint1);

        // A tap on the empty stock changes nothing.
        tapSlot(30);
        assertEquals(23, TriPeaksView.stockIndex);
        assertEquals(last, TriPeaksView.stockCard);
        assertFalse(TriPeaksView.dealtFromStock);
    }

    @Test
    public void clearingTheTableWinsAndStopsTheClock() {
        startGame(false);
        // The table is emptied and one playable card is put back, so playing it clears the table.
        for (int slot = 0; slot < 28; slot++)
            TriPeaksView.tableauCards[slot] = 99;
        TriPeaksView.foundationRank = 5;
        placeCard(27, 6);

        tapSlot(27);
        idle(1000);

        assertTrue(TriPeaksView.tableCleared);
        assertTrue(TriPeaksView.winShown);
        assertTrue(shadowOf(MainActivity.soundPool).wasResourcePlayed(R.raw.win));
        // Taken after the win, so the next 3 s of idling must leave it unchanged.
        long clock = TriPeaksView.elapsedTime;
        idle(3000);
        assertEquals(clock, TriPeaksView.elapsedTime);
    }

    @Test
    public void clockCountsOnlyWhileTheTableIsShown() {
        startGame(false);
        long dealt = TriPeaksView.elapsedTime;
        idle(5000);
        // The 50 ms tolerance allows for frame timing.
        assertEquals(dealt + 5000, TriPeaksView.elapsedTime, 50);

        // The 60 s spent in settings must not be added to the clock.
        tap(view.settingsButton);
        assertEquals(3, GameGlobals.currentLevel);
        idle(60000);
        tap(view.doneButton);
        assertEquals(2, GameGlobals.currentLevel);

        tap(view.newGameButton);
        assertEquals(4, GameGlobals.currentLevel);
        idle(5000);
        // This pause happens while the mode-select screen is shown, not the table.
        controller.pause();
        idle(60000);
        controller.resume();
        tap(view.backButton);
        assertEquals(2, GameGlobals.currentLevel);

        // This pause happens on the table itself, but a paused activity runs no frames.
        controller.pause();
        idle(60000);
        controller.resume();
        idle(100);

        // Only the 1.5 s of the four press animations and the last 0.1 s were on the table.
        assertEquals(dealt + 6600, TriPeaksView.elapsedTime, 300);
    }

    @Test
    public void newGameFromTheTablePassesTheAdCheckAndBackKeepsTheGame() {
        startGame(false);
        // A clone, so the comparison below is made against a snapshot and not the live array.
        int[] dealt = TriPeaksView.tableauCards.clone();

        tap(view.newGameButton);
        // Going back from mode select returns to the same deal unchanged.
        tap(view.backButton);
        assertEquals(2, GameGlobals.currentLevel);
        assertArrayEquals(dealt, TriPeaksView.tableauCards);

        tap(view.newGameButton);
        // This time a mode is picked, so a new face-down game is dealt.
        tap(view.modeButtonB);
        idle(3000);

        assertEquals(2, MainActivity.adShowCount);
        assertEquals(2, GameGlobals.currentLevel);
        assertTrue(TriPeaksView.faceDownMode);
        assertFalse(TriPeaksView.dealing);
        // In a face-down deal, slot 0 starts covered.
        assertFalse(TriPeaksView.tableauFreed[0]);
        assertEquals(28, count(TriPeaksView.tableauCards));
    }

    @Test
    public void settingsChangeEachOptionAndDoneSavesThemForTheNextStart() {
        startGame(false);
        tap(view.settingsButton);

        // Each option is turned off, then on, then off again, so false is what Done saves.
        tap(view.optionTwoMiddle);
        tap(view.panelRightBottom);
        tap(view.modeTwoBottom);
        assertFalse(TriPeaksView.soundEnabled);
        assertFalse(TriPeaksView.clockShown);
        assertFalse(TriPeaksView.effectsOn);
        tap(view.optionOneMiddle);
        tap(view.panelRightMiddle);
        tap(view.modeOneBottom);
        assertTrue(TriPeaksView.soundEnabled);
        assertTrue(TriPeaksView.clockShown);
        assertTrue(TriPeaksView.effectsOn);
        tap(view.optionTwoMiddle);
        tap(view.panelRightBottom);
        tap(view.modeTwoBottom);

        // levelButtonThree, Four and Five pick themes 0, 1 and 2.
        tap(view.levelButtonFour);
        assertEquals(1, TriPeaksView.themeIndex);
        tap(view.levelButtonThree);
        assertEquals(0, TriPeaksView.themeIndex);
        tap(view.levelButtonFive);
        assertEquals(2, TriPeaksView.themeIndex);

        tap(view.doneButton);
        assertEquals(2, GameGlobals.currentLevel);
        // After Done, slot 29 is drawn with the newly chosen back.
        assertShows(29, CardTextureLoader.backU0[2], CardTextureLoader.backV0[2]);

        // The statics are reset to their defaults before the restart, so the checks below can pass
        // only through loaded preferences.
        defaultSettings();
        start();
        assertFalse(TriPeaksView.soundEnabled);
        assertFalse(TriPeaksView.clockShown);
        assertFalse(TriPeaksView.effectsOn);
        assertEquals(2, TriPeaksView.themeIndex);
    }

    @Test
    public void restartFromSettingsAsksFirst() {
        startGame(false);
        int[] dealt = TriPeaksView.tableauCards.clone();
        tap(view.settingsButton);

        tap(view.restartButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.restart_question), shadowOf(dialog).getMessage().toString());
        // Declining keeps the settings screen and the current deal.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, GameGlobals.currentLevel);
        assertArrayEquals(dealt, TriPeaksView.tableauCards);

        tap(view.restartButton);
        // Confirming returns to the title screen and ends face-up mode.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, GameGlobals.currentLevel);
        assertFalse(TriPeaksView.faceUpMode);
    }

    @Test
    public void menuShowsTheNoticeOpensBothPagesAndReturns() {
        start();
        tap(view.menuButton);
        assertEquals(1, GameGlobals.currentLevel);

        tap(view.menuScreen.noticeButton);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app().getString(R.string.notice_message), shadowOf(notice).getMessage().toString());
        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertFalse(notice.isShowing());

        tap(view.menuScreen.privacyButton);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy button opens a fixed page in a viewer.
        assertEquals("https://developer.example/privacypolicy.html", privacy.getDataString());

        tap(view.menuScreen.moreGamesButton);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // More games opens the store's developer page.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/developer"));

        tap(view.menuScreen.backButton);
        assertEquals(0, GameGlobals.currentLevel);
    }

    @Test
    public void backKeyAsksBeforeExiting() {
        start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
        // Declining leaves the activity running and clears the dialog field.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(activity.exitDialog);

        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseDismissesDialogsAndResumeMakesNewSoundPools() {
        start();
        activity.onBackPressed();
        AlertDialog dialog = activity.exitDialog;
        SoundPool sounds = MainActivity.soundPool;
        SoundPool effects = MainActivity.effectSoundPool;

        // Pausing closes an open dialog and clears its field.
        controller.pause();
        assertFalse(dialog.isShowing());
        assertNull(activity.exitDialog);

        controller.resume();
        // After resume, both sound pools are new objects.
        assertNotSame(sounds, MainActivity.soundPool);
        assertNotSame(effects, MainActivity.effectSoundPool);
    }
}
