package com.cyrerel.tripeaks;

/**
 * Draws a background sprite and four animated sprites each frame, and tells the listener when an
 * animation ends. setListener must be called before any sprite animates, or update throws a
 * NullPointerException.
 */
public class CardAnimator {

    CardSprite baseAnimator = new CardSprite();
    CardSprite columnAAnimator = new CardSprite();
    CardSprite columnBAnimator = new CardSprite();
    CardSprite columnCAnimator = new CardSprite();
    CardSprite stockAnimator = new CardSprite();
    boolean animating = false;
    AnimationListener listener;

    public synchronized void update(CardTextureLoader textures, long currentTimeMillis) {

        baseAnimator.drawFrame(textures.cardTexture0);

        // Set while any of the sprites below is still animating
        int flag = 0;
        
        if (!this.columnAAnimator.animating) {
            columnAAnimator.drawStatic(textures.cardTexture23);
        } else {
            columnAAnimator.drawEaseScale(textures.cardTexture23, 1.2f, 300.0f, 100.0f, currentTimeMillis);
            // animating is read again after drawing, so the callback fires on the frame where it
            // turned false. Column A reports through onColumnBDone, B through onColumnCDone and C
            // through onStockDone. The stock sprite instead resets currentLevel to 0.
            if (!this.columnAAnimator.animating) {
                listener.onColumnBDone();
                animating = false;
            }
            flag = 1;
        }
        
        if (!this.columnBAnimator.animating) {
            columnBAnimator.drawStatic(textures.cardTexture24);
        } else {
            columnBAnimator.drawEaseScale(textures.cardTexture24, 1.2f, 300.0f, 100.0f, currentTimeMillis);
            if (!this.columnBAnimator.animating) {
                listener.onColumnCDone();
                animating = false;
            }
            flag = 1;
        }

        if (!this.columnCAnimator.animating) {
            columnCAnimator.drawStatic(textures.cardTexture25);
        } else {
            columnCAnimator.drawEaseScale(textures.cardTexture25, 1.2f, 300.0f, 100.0f, currentTimeMillis);
            if (!this.columnCAnimator.animating) {
                listener.onStockDone();
                animating = false;
            }
            flag = 1;
        }

        if (!this.stockAnimator.animating) {
            stockAnimator.drawStatic(textures.cardTexture26);
        } else {
            stockAnimator.drawEaseScale(textures.cardTexture26, 1.2f, 300.0f, 100.0f, currentTimeMillis);
            if (!this.stockAnimator.animating) {
                GameGlobals.currentLevel = 0;
                animating = false;
            }
            flag = 1;
        }
        
        
        // This fires on every frame in which any sprite was animating, including the last one, not
        // once at the end.
        if (flag != 0) {
            listener.onAllFinished();
        }
        
    }

    void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void buildMatrices(float ratio, float[] projectionMatrix) {
        // Only the third and fourth bounds scale with ratio. The four sprites take bands 0.3 wide,
        // stepping down by 0.45: 0.8 to 0.5, 0.35 to 0.05, -0.1 to -0.4 and -0.55 to -0.85. The
        // base uses -9 and the others -3.
        this.baseAnimator.setBounds(-1.0f, 1.0f, ratio * 1.0f, ratio * -1.0f, -9.0f, projectionMatrix);
        this.columnAAnimator.setBounds(-0.25f, 0.25f, ratio * 0.8f, ratio * 0.5f, -3.0f, projectionMatrix);
        this.columnBAnimator.setBounds(-0.25f, 0.25f, ratio * 0.35f, ratio * 0.05f, -3.0f, projectionMatrix);
        this.columnCAnimator.setBounds(-0.25f, 0.25f, ratio * -0.1f, ratio * -0.4f, -3.0f, projectionMatrix);
        this.stockAnimator.setBounds(-0.18f, 0.18f, ratio * -0.55f, ratio * -0.85f, -3.0f, projectionMatrix);
    }

    interface AnimationListener
    {
        void onStockDone();
        void onColumnCDone();
        void onAllFinished();
        void onColumnBDone();
    }
}
