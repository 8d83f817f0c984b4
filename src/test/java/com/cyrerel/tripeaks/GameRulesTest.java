/*
 * Checks the rules that play, ads and the clock rest on, mostly by setting TriPeaksView statics
 * directly and calling one method. The rank rule is probed through tryMoveCard on slot 18,
 * uncovering through revealPeak, ad timing through showAdOrContinue with exact control over looper
 * tasks, consent through onConsentUpdated with fixed statuses, and the clock through a start time
 * set far in the past.
 */
package com.cyrerel.tripeaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import consent.ConsentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that play, the ad check and the clock rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameHarness {

    /**
     * Puts card id rank (so its rank is rank) on free slot 18 and marks pickOrder[18] with 99;
     * tryMoveCard writes 18 there only if it accepts the move.
     */
    private boolean playable(int foundationRank, int rank) {
        TriPeaksView.foundationRank = foundationRank;
        TriPeaksView.pickOrder[18] = 99;
        placeCard(18, rank);
        view.tryMoveCard(18);
        return TriPeaksView.pickOrder[18] == 18;
    }

    @Test
    public void rankRuleTakesOneRankEitherWayAndWrapsKingAndAce() {
        startGame(false);
        // Ranks one apart are accepted either way, and king (12) and ace (0) wrap both ways. Equal
        // ranks, ranks two apart, 11 against 0 and a foundation of 99 are rejected.
        assertTrue(playable(5, 6));
        assertTrue(playable(5, 4));
        assertTrue(playable(12, 0));
        assertTrue(playable(0, 12));
        assertFalse(playable(5, 5));
        assertFalse(playable(5, 7));
        assertFalse(playable(11, 0));
        assertFalse(playable(99, 0));
    }

    @Test
    public void revealPeakFreesACardOnlyOnceBothCoveringCardsAreGone() {
        startGame(true);
        // The pairs that cover slots 0 to 8; slots 9 to 17 are covered by slot + 9 and slot + 10,
        // so slot 9 is covered by 18 and 19.
        int[][] covers = {{3, 4}, {5, 6}, {7, 8}, {9, 10}, {10, 11}, {12, 13}, {13, 14}, {15, 16}, {16, 17}};
        for (int slot = 0; slot < 18; slot++) {
            int first = slot < 9 ? covers[slot][0] : slot + 9;
            int second = slot < 9 ? covers[slot][1] : slot + 10;
            // Each round resets all 28 slots; Math.min clamps the index so bottomCards is reset
            // for 0 to 17 only.
            for (int i = 0; i < 28; i++) {
                TriPeaksView.tableauIds[i] = 0;
                TriPeaksView.tableauFreed[i] = i >= 18;
                TriPeaksView.bottomCards[Math.min(i, 17)].done = false;
            }

            // Removing one covering card must not free the slot; the second must free it, mark it
            // done and free nothing else.
            TriPeaksView.tableauIds[first] = 99;
            TriPeaksView.revealPeak(first);
            assertFalse("slot " + slot, TriPeaksView.tableauFreed[slot]);

            TriPeaksView.tableauIds[second] = 99;
            TriPeaksView.revealPeak(second);
            assertTrue("slot " + slot, TriPeaksView.tableauFreed[slot]);
            assertTrue("slot " + slot, TriPeaksView.bottomCards[slot].done);
            for (int other = 0; other < 18; other++)
                if (other != slot)
                    assertFalse("slot " + slot + " freed " + other, TriPeaksView.tableauFreed[other]);
        }
    }

    @Test
    public void adsAreDueAtTheFirstAndFifthCheckAndAMissingAdSkipsItsSlot() {
        start();
        assertFalse(MainActivity.adsDisabled);

        // The first check is due and shows an ad, so the game waits: continueAfterAd stays false.
        activity.showAdOrContinue();
        assertEquals(1, MainActivity.adShowCount);
        assertFalse(activity.continueAfterAd);
        // Only the ad's own callbacks run: the ad that its dismissal asks for has not arrived
        // when check 5 comes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, MainActivity.adShowCount);
        assertTrue(activity.continueAfterAd);

        activity.showAdOrContinue();
        assertEquals(3, MainActivity.adShowCount);
        activity.showAdOrContinue();
        activity.showAdOrContinue();
        // No ad has loaded by check 5, so that check continues at once.
        assertEquals(6, MainActivity.adShowCount);
        assertTrue(activity.continueAfterAd);
    }

    @Test
    public void fifthCheckShowsTheAdLoadedAfterTheFirst() {
        start();
        activity.showAdOrContinue();
        // The idle lets the ad requested after the first one load, so check 5 has an ad to show
        // and waits.
        idle(100);
        activity.showAdOrContinue();
        activity.showAdOrContinue();
        activity.showAdOrContinue();
        assertEquals(5, MainActivity.adShowCount);
        assertFalse(activity.continueAfterAd);
        idle(100);
        // Finishing that ad brings the count to 6; the next check is not due and continues.
        assertEquals(6, MainActivity.adShowCount);
        activity.showAdOrContinue();
        assertEquals(7, MainActivity.adShowCount);
        assertTrue(activity.continueAfterAd);
    }

    @Test
    public void consentStatusDecidesWhetherAdsAreUsed() {
        start();
        // Pairs of a status and the expected adsDisabled: only status 1 leaves ads on, and it
        // appears between the others to show that it turns them back on.
        int[] statuses = {1, 0, 4, 1, 2, 4, 1, 3};
        boolean[] disabled = {false, true, true, false, true, true, false, true};
        for (int i = 0; i < statuses.length; i++) {
            int status = statuses[i];
            activity.consentInformation = new ConsentInfo() {
                @Override
                public int getStatus() {
                    return status;
                }
            };
            activity.onConsentUpdated();
            assertEquals("status " + status, disabled[i], MainActivity.adsDisabled);
        }
    }

    @Test
    public void clockStopsAt99Minutes59Seconds() {
        startGame(false);
        // The start is set 5,999,100 ms back, that is 99 min 59 s plus 100 ms, past the limit.
        TriPeaksView.elapsedMillis = SystemClock.uptimeMillis() - (99 * 60 + 59) * 1000L - 100;
        idle(50);
        assertTrue(view.timeOver);
        assertEquals(99, view.minutes);
        assertEquals(59, view.seconds);

        // Moving the start another 30 s back must still show 9, 9, 5, 9: glyph g's quad starts at
        // buttonVertices[g * 30], and offset 3 holds its first corner's u.
        TriPeaksView.elapsedMillis -= 30 * 1000L;
        idle(50);
        int[] shown = {9, 9, 5, 9};
        for (int glyph = 0; glyph < 4; glyph++)
            assertEquals(CardTextureLoader.digitU0[shown[glyph]], TriPeaksView.buttonVertices[glyph * 30 + 3], 0.0f);
    }
}
