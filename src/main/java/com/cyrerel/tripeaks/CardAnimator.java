package com.cyrerel.tripeaks;

/**
 * Screen 1, the menu: draws its background and four buttons (notice, privacy policy, more games
 * and back) each frame, and tells the listener when a button's animation ends. setListener must be
 * called before any sprite animates, or update throws a NullPointerException.
 */
public class CardAnimator {

    CardSprite background = new CardSprite();
    CardSprite noticeButton = new CardSprite();
    CardSprite privacyButton = new CardSprite();
    CardSprite moreGamesButton = new CardSprite();
    CardSprite backButton = new CardSprite();
    boolean animating = false;
    AnimationListener listener;

    public synchronized void update(CardTextureLoader textures, long ms) {

        background.drawFrame(textures.menuBackgroundTexture);

        // Set while any of the sprites below is still animating
        int flag = 0;
        
        if (!this.noticeButton.animating) {
            noticeButton.drawStatic(textures.noticeTexture);
        } else {
            noticeButton.drawEaseScale(textures.noticeTexture, 1.2f, 300.0f, 100.0f, ms);
            // animating is read again after drawing, so the callback fires on the frame where it
            // turned false. Back has no callback: it returns to the title screen itself.
            if (!this.noticeButton.animating) {
                listener.onNoticePressed();
                animating = false;
            }
            flag = 1;
        }
        
        if (!this.privacyButton.animating) {
            privacyButton.drawStatic(textures.privacyTexture);
        } else {
            privacyButton.drawEaseScale(textures.privacyTexture, 1.2f, 300.0f, 100.0f, ms);
            if (!this.privacyButton.animating) {
                listener.onPrivacyPressed();
                animating = false;
            }
            flag = 1;
        }

        if (!this.moreGamesButton.animating) {
            moreGamesButton.drawStatic(textures.moreGamesTexture);
        } else {
            moreGamesButton.drawEaseScale(textures.moreGamesTexture, 1.2f, 300.0f, 100.0f, ms);
            if (!this.moreGamesButton.animating) {
                listener.onMoreGamesPressed();
                animating = false;
            }
            flag = 1;
        }

        if (!this.backButton.animating) {
            backButton.drawStatic(textures.backTexture);
        } else {
            backButton.drawEaseScale(textures.backTexture, 1.2f, 300.0f, 100.0f, ms);
            if (!this.backButton.animating) {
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
        // Only the third and fourth bounds scale with ratio. The four buttons take bands 0.3 wide,
        // stepping down by 0.45: 0.8 to 0.5, 0.35 to 0.05, -0.1 to -0.4 and -0.55 to -0.85. The
        // background uses -9 and the buttons -3.
        this.background.setBounds(-1.0f, 1.0f, ratio * 1.0f, ratio * -1.0f, -9.0f, projectionMatrix);
        this.noticeButton.setBounds(-0.25f, 0.25f, ratio * 0.8f, ratio * 0.5f, -3.0f, projectionMatrix);
        this.privacyButton.setBounds(-0.25f, 0.25f, ratio * 0.35f, ratio * 0.05f, -3.0f, projectionMatrix);
        this.moreGamesButton.setBounds(-0.25f, 0.25f, ratio * -0.1f, ratio * -0.4f, -3.0f, projectionMatrix);
        this.backButton.setBounds(-0.18f, 0.18f, ratio * -0.55f, ratio * -0.85f, -3.0f, projectionMatrix);
    }

    interface AnimationListener
    {
        void onMoreGamesPressed();
        void onPrivacyPressed();
        void onAllFinished();
        void onNoticePressed();
    }
}
