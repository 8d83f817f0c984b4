/*
 * Works out where each card face, card back, digit, particle and empty-slot cell sits in its
 * image, as texture coordinates for the four corners of a quad, and uploads the images as OpenGL
 * ES textures. The card, back and digit tables are static and are filled once when the class is
 * initialised, so any code can read them without a loader. The particle and empty-slot values
 * belong to each instance. loadTextures and loadBackgroundTexture fill the texture-name fields,
 * each by way of upload, and must run on the GL thread before anything is drawn with those names.
 */
package com.cyrerel.tripeaks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Loads every texture the screens draw with and holds the texture coordinates of the atlas cells.
 * Corner order everywhere: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right, with v = 0 on
 * the image's top edge.
 */
class CardTextureLoader {
    /**
     * Sets the length of textureIds and the count passed to glGenTextures; loadTextures uses
     * indices 0 to 27, one per image, so this must match the number of upload calls there.
     */
    static int textureCount = 28;

    /**
     * The card atlas is 1024 × 512 px in cells of 64 × 96: rows 0-3 hold the suits (id / 13), and
     * column id % 13 the rank, ace to king. Row 4 holds the three backs, then the empty slot.
     */
    private static final float CELL_U = 64.0f / 1024.0f;
    /**
     * Evaluated: CELL_U is 0.0625 and CELL_V is 0.1875; the same ratio gives DIGIT_U 0.0625 and
     * PARTICLE_U 0.125.
     */
    private static final float CELL_V = 96.0f / 512.0f;

    /** The digit texture is 512 × 64 px: digits 0-9 and then the colon, 32 px each. */
    private static final float DIGIT_U = 32.0f / 512.0f;

    /** The particle texture is 256 × 32 px: five coloured cells of 32 × 32. */
    private static final float PARTICLE_U = 32.0f / 256.0f;

    /**
     * Indexed by card id 0-51, one array per corner coordinate in the class's corner order; the
     * static block fills them.
     */
    static float[] cardU0 = new float[52];
    static float[] cardU1 = new float[52];
    static float[] cardU2 = new float[52];
    static float[] cardU3 = new float[52];
    static float[] cardV0 = new float[52];
    static float[] cardV1 = new float[52];
    static float[] cardV2 = new float[52];
    static float[] cardV3 = new float[52];

    /**
     * Indexed by theme 0-2; entry t is the t-th back in row 4.
     */
    static float[] backU0 = new float[3];
    static float[] backU1 = new float[3];
    static float[] backU2 = new float[3];
    static float[] backU3 = new float[3];
    static float[] backV0 = new float[3];
    static float[] backV1 = new float[3];
    static float[] backV2 = new float[3];
    static float[] backV3 = new float[3];

    /** The theme cells of the settings screen show the three backs. */
    static float[] edgeU0 = backU0;
    /**
     * Each edge* field holds a reference to the same array object as the back* field it is read
     * from, so what the static block writes later shows under both names; these lines must stay
     * below the back* declarations, or they would read null.
     */
    static float[] edgeS0 = backU1;
    static float[] edgeU1 = backU2;
    static float[] edgeS1 = backU3;
    static float[] edgeV0 = backV0;
    static float[] edgeT0 = backV1;
    static float[] edgeV1 = backV2;
    static float[] edgeT1 = backV3;

    /**
     * Indexed 0-10: the digits 0-9, then the colon at 10.
     */
    static float[] digitU0 = new float[11];
    static float[] digitU1 = new float[11];
    static float[] digitU2 = new float[11];
    static float[] digitU3 = new float[11];
    static float[] digitV0 = new float[11];
    static float[] digitV1 = new float[11];
    static float[] digitV2 = new float[11];
    static float[] digitV3 = new float[11];

    /** The stock counter shows digits 0-9 of the same texture. */
    static float[] gridU0 = digitU0;
    /**
     * The grid* fields share the digit* arrays in the same way, so they hold the same eleven
     * entries.
     */
    static float[] gridS0 = digitU1;
    static float[] gridU1 = digitU2;
    static float[] gridS1 = digitU3;
    static float[] gridV0 = digitV0;
    static float[] gridT0 = digitV1;
    static float[] gridV1 = digitV2;
    static float[] gridT1 = digitV3;

    static {
        // Example: card 27 is column 1, row 2, so its left u is 0.0625, its right u 0.125, its top
        // v 0.375 and its bottom v 0.5625.
        for (int id = 0; id < 52; id++)
            setCell(cardU0, cardU1, cardU2, cardU3, cardV0, cardV1, cardV2, cardV3, id,
                    (id % 13) * CELL_U, (id / 13) * CELL_V, CELL_U, CELL_V);

        // Every back uses row 4 (top v 0.75, bottom 0.9375); theme 2 spans u 0.125 to 0.1875.
        for (int theme = 0; theme < 3; theme++)
            setCell(backU0, backU1, backU2, backU3, backV0, backV1, backV2, backV3, theme,
                    theme * CELL_U, 4 * CELL_V, CELL_U, CELL_V);

        // A digit cell spans the full image height, so top is 0 and height is 1; the colon at
        // index 10 spans u 0.625 to 0.6875.
        for (int digit = 0; digit < 11; digit++)
            setCell(digitU0, digitU1, digitU2, digitU3, digitV0, digitV1, digitV2, digitV3, digit,
                    digit * DIGIT_U, 0.0f, DIGIT_U, 1.0f);
    }

    /** u, v of the empty-slot cell's corners 0 to 3: column 3 of the atlas's row 4. */
    float tint0 = 3 * CELL_U;
    /**
     * Evaluated: corners 0 and 1 have u 0.1875 (tint0, tint2) and corners 2 and 3 have u 0.25
     * (tint4, tint6); the top v is 0.75 (tint1, tint5) and the bottom v is 0.9375 (tint3, tint7).
     */
    float tint1 = 4 * CELL_V;
    float tint2 = 3 * CELL_U;
    float tint3 = 5 * CELL_V;
    float tint4 = 4 * CELL_U;
    float tint5 = 4 * CELL_V;
    float tint6 = 4 * CELL_U;
    float tint7 = 5 * CELL_V;

    /** Per particle cell: u of corners 0 to 3 (start*) and v of corners 0 to 3 (end*). */
    float[] startRed = new float[5];
    /**
     * Unlike the card tables, these are instance arrays, and the instance initialiser below fills
     * them each time a loader is built.
     */
    float[] startGreen = new float[5];
    float[] startBlue = new float[5];
    float[] startAlpha = new float[5];
    float[] endRed = new float[5];
    float[] endGreen = new float[5];
    float[] endBlue = new float[5];
    float[] endAlpha = new float[5];

    {
        // Each particle cell spans the full height; cell 3, for example, spans u 0.375 to 0.5.
        for (int cell = 0; cell < 5; cell++)
            setCell(startRed, startGreen, startBlue, startAlpha, endRed, endGreen, endBlue, endAlpha, cell,
                    cell * PARTICLE_U, 0.0f, PARTICLE_U, 1.0f);
    }

    /**
     * Sized when the loader is constructed; glGenTextures writes the generated names into it.
     */
    int[] textureIds = new int[textureCount];
    /**
     * The table background gets its own one-name array, so it can be generated and loaded apart
     * from the other images.
     */
    int[] backgroundTextureIds = new int[1];

    /**
     * Each of these fields holds the name that upload returns, which is the name it was given;
     * each stays 0 until its load method runs.
     */
    int cardAtlasTexture;
    int digitTexture;
    int particleTexture;
    int glowTexture;
    int titleTexture;
    int menuTexture;
    int modeOneTexture;
    int modeTwoTexture;
    int newGameTexture;
    int optionsTexture;
    int winTexture;
    int modePanelTexture;
    int cancelTexture;
    int soundLabelTexture;
    int timerLabelTexture;
    int effectsLabelTexture;
    int themeLabelTexture;
    int onTextTexture;
    int offTextTexture;
    int selectedTexture;
    int unselectedTexture;
    int doneTexture;
    int restartTexture;
    int menuBackgroundTexture;
    int noticeTexture;
    int privacyTexture;
    int moreGamesTexture;
    int backTexture;
    int backgroundTexture;

    /**
     * Writes one cell at index. left and top are the cell's top-left corner in texture units.
     * Corners 0 and 1 share the left edge and corners 2 and 3 the right edge; corners 0 and 2
     * share the top and corners 1 and 3 the bottom, because v grows downwards.
     */
    private static void setCell(float[] u0, float[] u1, float[] u2, float[] u3,
                                float[] v0, float[] v1, float[] v2, float[] v3,
                                int index, float left, float top, float width, float height) {
        u0[index] = left;
        u1[index] = left;
        u2[index] = left + width;
        u3[index] = left + width;
        v0[index] = top;
        v1[index] = top + height;
        v2[index] = top;
        v3[index] = top + height;
    }

    /**
     * Generates the textures and uploads each image. Needs the GL thread with a current context.
     */
    void loadTextures(Context context) {
        // The index used for each image below fixes which generated name that image receives.
        GLES20.glGenTextures(textureCount, textureIds, 0);
        cardAtlasTexture = upload(context, textureIds[0], R.drawable.card_atlas);
        digitTexture = upload(context, textureIds[1], R.drawable.digits);
        particleTexture = upload(context, textureIds[2], R.drawable.particles);
        glowTexture = upload(context, textureIds[3], R.drawable.glow);
        titleTexture = upload(context, textureIds[4], R.drawable.title);
        menuTexture = upload(context, textureIds[5], R.drawable.menu);
        modeOneTexture = upload(context, textureIds[6], R.drawable.mode_one);
        modeTwoTexture = upload(context, textureIds[7], R.drawable.mode_two);
        newGameTexture = upload(context, textureIds[8], R.drawable.new_game);
        optionsTexture = upload(context, textureIds[9], R.drawable.options);
        winTexture = upload(context, textureIds[10], R.drawable.win);
        modePanelTexture = upload(context, textureIds[11], R.drawable.mode_panel);
        cancelTexture = upload(context, textureIds[12], R.drawable.cancel);
        soundLabelTexture = upload(context, textureIds[13], R.drawable.sound_label);
        timerLabelTexture = upload(context, textureIds[14], R.drawable.timer_label);
        effectsLabelTexture = upload(context, textureIds[15], R.drawable.effects_label);
        themeLabelTexture = upload(context, textureIds[16], R.drawable.theme_label);
        onTextTexture = upload(context, textureIds[17], R.drawable.on_text);
        offTextTexture = upload(context, textureIds[18], R.drawable.off_text);
        selectedTexture = upload(context, textureIds[19], R.drawable.selected);
        unselectedTexture = upload(context, textureIds[20], R.drawable.unselected);
        doneTexture = upload(context, textureIds[21], R.drawable.done);
        restartTexture = upload(context, textureIds[22], R.drawable.restart);
        menuBackgroundTexture = upload(context, textureIds[23], R.drawable.menu_background);
        noticeTexture = upload(context, textureIds[24], R.drawable.notice);
        privacyTexture = upload(context, textureIds[25], R.drawable.privacy);
        moreGamesTexture = upload(context, textureIds[26], R.drawable.more_games);
        backTexture = upload(context, textureIds[27], R.drawable.back);
    }

    /**
     * Loads the table background into its own texture.
     */
    void loadBackgroundTexture(Context context) {
        // Kept apart from loadTextures, so the background can be loaded on its own call.
        GLES20.glGenTextures(1, backgroundTextureIds, 0);
        backgroundTexture = upload(context, backgroundTextureIds[0], R.drawable.table_background);
    }

    private int upload(Context context, int texture, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the image's stored pixel size rather than scaling it for screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        // The parameter and upload calls below act on whichever texture is bound, so the bind must
        // come first.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // No mipmaps are made, and the default minifying filter needs them, so without a
        // non-mipmap filter here the texture would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Copies the bitmap into the bound texture at level 0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinds, so later texture calls cannot change this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The pixels now live in the GL texture, so the bitmap's memory can be released at once.
        bitmap.recycle();
        return texture;
    }
}
