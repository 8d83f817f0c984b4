package com.cyrerel.tripeaks;

/**
 * The dealing sequence. Each step moves the grid entries, one per card of the row being dealt,
 * from the stock pile to their slots: 3, 6, 9 and 10 cards for slots 0-2, 3-8, 9-17 and 18-27,
 * then the foundation card to slot 28. When that card lands the table takes taps and the clock
 * starts.
 */
class DealRenderer extends SpriteRenderer {
    private float elapsed = 0.0f;

    /**
     * Moves grid entry i from (fromX, fromY) towards slot row + i along the sine ease of
     * CardSprite.updateMove, over moveTime ms.
     */
    void animate(int row, float fromX, float fromY, float moveTime, long ms) {
        elapsed += ms;
        float eased = (float) Math.sin(Math.toRadians(Math.min(elapsed / moveTime, 1.0f) * 90.0f));

        for (int i = 0; i < (TriPeaksView.isLastCard ? 1 : TriPeaksView.rowCount); i++) {
            int slot = row + i;
            TriPeaksView.gridLeftX[i] = fromX + (TriPeaksView.slotMinX[slot] - fromX) * eased;
            TriPeaksView.gridTopY[i] = fromY + (TriPeaksView.slotMaxY[slot] - fromY) * eased;
            TriPeaksView.gridRightX[i] = TriPeaksView.gridLeftX[i] + TriPeaksView.slotMaxX[slot] - TriPeaksView.slotMinX[slot];
            TriPeaksView.gridBottomY[i] = TriPeaksView.gridTopY[i] - TriPeaksView.slotMaxY[slot] + TriPeaksView.slotMinY[slot];
        }

        if (elapsed < moveTime)
            return;

        // The cards have arrived: the grid goes back to the stock pile for the next step.
        elapsed = 0.0f;
        for (int i = 0; i < TriPeaksView.gridLeftX.length; i++) {
            TriPeaksView.gridLeftX[i] = TriPeaksView.slotMinX[30];
            TriPeaksView.gridRightX[i] = TriPeaksView.slotMaxX[30];
            TriPeaksView.gridTopY[i] = TriPeaksView.slotMaxY[30];
            TriPeaksView.gridBottomY[i] = TriPeaksView.slotMinY[30];
        }

        if (TriPeaksView.isLastCard) {
            TriPeaksView.isLastCard = false;
            TriPeaksView.dealing = false;
            TriPeaksView.firstFrame = true;
        } else {
            TriPeaksView.dealtCount += TriPeaksView.rowCount;

            if (TriPeaksView.dealtCount == 28)
                TriPeaksView.isLastCard = true;
            else
                TriPeaksView.rowCount = TriPeaksView.dealtCount == 3 ? 6 : TriPeaksView.dealtCount == 9 ? 9 : 10;
        }
    }

    void draw(int texture) {
        draw(texture, TriPeaksView.isLastCard ? 1 : TriPeaksView.rowCount, TriPeaksView.quadVertices);
    }
}
