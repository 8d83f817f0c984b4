package com.cyrerel.tripeaks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import consent.ConsentError;
import consent.ConsentInfo;
import consent.ConsentParams;
import consent.ConsentProvider;

/**
 * Hosts the GL game view and receives its GameListener callbacks. Each callback only posts a task
 * to the main thread.
 */
public class MainActivity extends Activity implements TriPeaksView.GameListener {

    /** OpenGL view where the game is rendered */
    private TriPeaksView glView;

    /** Handler for posting tasks to the main thread */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Root layout that holds the GL view */
    RelativeLayout rootLayout;

    /** Consent information whose status decides whether ads are used */
    ConsentInfo consentInformation;

    /** Whether ads are disabled according to the consent status */
    static boolean adsDisabled;

    /** Counts how often the ad check has been reached */
    public static int adShowCount = 0;

    /** Sound pool released on pause and recreated on resume */
    public static SoundPool soundPool;

    /** Second sound pool released on pause and recreated on resume */
    static SoundPool effectSoundPool;

    public static int winStreamId;

    /** Sound ID loaded into {@link #soundPool} */
    public static int winSoundId;

    /** Sound ID loaded into {@link #effectSoundPool} */
    static int moveSoundId;

    static int moveStreamId;

    /** Whether the game continues without showing an ad */
    boolean continueAfterAd = false;

    /** Whether the setup after the consent check has run */
    boolean initialized = false;

    /** Alert dialog for the restart confirmation prompt */
    AlertDialog restartDialog;

    /** Alert dialog for the exit-application confirmation prompt */
    AlertDialog exitDialog;

    /** Alert dialog builder for the restart confirmation prompt */
    AlertDialog.Builder restartBuilder;

    /** Alert dialog builder for the exit-application confirmation prompt */
    AlertDialog.Builder exitBuilder;

    /** Interstitial ad loaded from Google AdMob, may be null if not yet loaded or disabled */
    private InterstitialAd interstitialAd;

    /** Runnable posted to the main thread once the consent update has finished or failed */
    private final Runnable consentUpdatedTask = this::onConsentUpdated;

    /** Runnable posted to the main thread to show the restart confirmation dialog */
    private final Runnable restartDialogTask = new Runnable() {
        @Override
        public void run() {
            showRestartDialog();
        }
    };

    /** Runnable posted to the main thread to stop the current sound effect */
    private final Runnable stopSoundTask = new Runnable() {
        @Override
        public void run() {
            stopSoundEffect();
        }
    };

    /** Runnable posted to the main thread to persist the sound-enabled preference */
    private final Runnable saveSoundTask = this::saveSoundPref;

    /** Runnable posted to the main thread to persist the time preference */
    private final Runnable saveTimeTask = this::saveTimeSetting;

    /** Runnable posted to the main thread to persist the effect-setting preference */
    private final Runnable saveEffectTask = this::saveEffectPref;

    /** Runnable posted to the main thread to persist the card back index preference */
    private final Runnable saveCardBackTask = this::saveCardBackPref;

    /** Runnable posted to the main thread to show the notice dialog */
    private final Runnable noticeTask = this::onNoticeRequested;

    /** Runnable posted to the main thread to open the privacy policy in a browser */
    private final Runnable privacyTask = this::openPrivacyPolicy;

    /** Runnable posted to the main thread to open the developer store page in a browser */
    private final Runnable storeTask = this::openStore;

    /** Alert dialog for showing the notice */
    AlertDialog noticeDialog;

    /** Alert dialog builder for the notice */
    AlertDialog.Builder noticeBuilder;

    /**
     * Called when the activity is first created. Initialises the OpenGL surface,
     * sets initial game state flags, and begins the asynchronous user-consent flow.
     *
     * @param savedInstanceState saved state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootLayout = findViewById(R.id.rootLayout);

        glView = new TriPeaksView(this);

        // These are statics and outlive the activity within the same process. A recreated activity
        // resets them here so it does not inherit the last game's mode, lock and deal state.
        TriPeaksView.faceUpMode = false;
        TriPeaksView.faceDownMode = false;

        TriPeaksView.touchLocked = false;
        TriPeaksView.dealing = true;
        TriPeaksView.isLastCard = false;

        TriPeaksView.dealtCount = 0;
        adShowCount = 0;
        this.initialized = false;

        ConsentParams params = new ConsentParams.Builder()
            .setUnderAgeTag(false)
            .build();
        consentInformation = ConsentProvider.getConsentInfo(this);
        // Success and failure post the same task, so setup always runs once the request returns.
        // After a failure, the status read in onConsentUpdated still decides whether ads are used.
        consentInformation.requestUpdate(this, params,
            new ConsentInfo.UpdateSuccessListener() {
                @Override
                public void onUpdated() {
                    mainHandler.post(consentUpdatedTask);
                }
            },
            new ConsentInfo.UpdateFailureListener() {
                @Override
                public void onFailed(ConsentError error) {
                    mainHandler.post(consentUpdatedTask);
                }
            });
    }


    /**
     * Called when the activity is being destroyed. Nullifies the GL surface reference.
     */
    @Override
    public void onDestroy() {
        glView = null;
        super.onDestroy();
    }

    /**
     * Called when the activity is paused. Records the pause time while the timer runs,
     * releases sound pools, and dismisses any open dialogs.
     */
    @Override
    public void onPause() {

        glView.onPause();

        // This must use the same condition as onResume, or the pause gap is added without a
        // matching start time. Example: pausing at uptime 10,000 ms and resuming at 13,500 ms adds
        // 3,500 ms to elapsedMillis. uptimeMillis does not advance during deep sleep.
        if (TriPeaksView.timerRunning && GameGlobals.currentLevel != 3 && GameGlobals.currentLevel != 4) {
            TriPeaksView.pauseStartMillis = SystemClock.uptimeMillis();
        }

        // Both pools are rebuilt in onResume, so each pause/resume pair ends with fresh pools and
        // fresh sound IDs.
        if (soundPool != null) {
            soundPool.release();
        }

        if (effectSoundPool != null) {
            effectSoundPool.release();
        }

        // Open dialogs are dismissed so their windows do not outlive a pause, and they are not
        // shown again on resume. The fields are nulled so the dialog handlers and the next pause
        // see no dialog.
        if (restartBuilder != null) {
            restartBuilder = null;
        }

        if (restartDialog != null) {
            restartDialog.dismiss();
            restartDialog = null;
        }

        if (exitBuilder != null) {
            exitBuilder = null;
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }

        if (noticeBuilder != null) {
            noticeBuilder = null;
        }

        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }

        super.onPause();
    }

    /**
     * Called when the activity resumes. Adds the paused time to the elapsed game time,
     * recreates the sound pools and loads their sounds.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (TriPeaksView.timerRunning && GameGlobals.currentLevel != 3 && GameGlobals.currentLevel != 4) {
            TriPeaksView.elapsedMillis += SystemClock.uptimeMillis() - TriPeaksView.pauseStartMillis;
        }

        glView.onResume();

        // SoundPool.Builder and AudioAttributes exist only from API 21, so older devices use the
        // stream-type constructor. Either way each pool plays one stream at a time.
        if(Build.VERSION.SDK_INT < 21) {
            effectSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes audioAttributes1 = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            effectSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes1)
                    .setMaxStreams(1)
                    .build();
        }

        if(Build.VERSION.SDK_INT < 21) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();
        }

        // load is asynchronous. The IDs are valid at once, but playing one before its loading
        // completes makes no sound.
        moveSoundId = effectSoundPool.load(this, R.raw.move, 1);
        winSoundId = soundPool.load(this, R.raw.win, 1);

    }

    /**
     * Invoked when the consent information has been updated. Sets the
     * {@code adsDisabled} flag based on the consent status and schedules
     * {@link #setupAfterConsent()} on the root layout.
     */
    public void onConsentUpdated() {
        // Status 1 enables ads, and 0, 2 and 3 disable them. Any other value leaves adsDisabled as
        // it was: its previous value in this process, or false.
        if (consentInformation.getStatus() == 1) {
            adsDisabled = false;
        }
        else if (consentInformation.getStatus() == 2 || consentInformation.getStatus() == 0 || consentInformation.getStatus() == 3) {
            adsDisabled = true;
        }
        // This is posted to the layout's queue, so setup runs after the current main-thread task
        // rather than inside it.
        rootLayout.post(this::setupAfterConsent);
    }

    /**
     * Shows the notice dialog.
     */
    public void onNoticeRequested() {
        showNoticeDialog();
    }

    /**
     * Adds the OpenGL view to the layout, optionally initialises AdMob and loads an
     * interstitial ad, and applies saved preferences (sound, time, visual effects, card back).
     */
    public void setupAfterConsent() {
        this.initialized = true;

        // Removing first lets this method run again without addView throwing for a view that
        // already has a parent.
        rootLayout.removeView(glView);
        rootLayout.addView(glView);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The ad load below does not wait for this initialisation to complete.
        if (!adsDisabled) {
            MobileAds.initialize(
                    this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
        }

        if (!adsDisabled) {
            this.loadInterstitialAd();
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The listener is attached only here, so the view's callbacks cannot reach this activity
        // before consent has been handled.
        glView.setInterface(this);
        // Each load keeps the current static value as the default when nothing has been saved yet.
        loadSoundPref();
        loadTimePref();
        loadEffectPref();
        loadCardBackPref();
    }

    /**
     * Opens the developer's store page in a browser.
     */
    public void openStore() {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
        startActivity(openIntent);
    }

    /**
     * Show dialog upon clicking on "Exit"
     */
    public void showExitDialog() {

        exitBuilder = new AlertDialog.Builder(this);
        exitBuilder.setTitle(R.string.exit_title);
        exitBuilder.setPositiveButton(R.string.yes, (dialog, which) -> onExitConfirmed(dialog, which));
        exitBuilder.setNegativeButton(R.string.no, (dialog, which) -> onExitDeclined(dialog, which));
        exitBuilder.setOnCancelListener(dialog -> onExitCancelled(dialog));
        // Showing a dialog on a finishing activity can fail for lack of a valid window, so nothing
        // is shown then. The builder is still kept in its field.
        if (!isFinishing()) {
            exitDialog = exitBuilder.show();
        }
    }

    /**
     * Confirmed the exit dialog, finish the activity.
     *
     * @param dialog the dialog interface
     * @param id     the button which was clicked
     */
    private void onExitConfirmed(DialogInterface dialog, int id) {
        // Clearing the fields keeps onPause from dismissing a dialog that is already gone.
        dialog.dismiss();
        exitBuilder = null;
        exitDialog = null;
        finish();
    }

    /**
     * Declined the exit dialog, dismiss the dialog.
     *
     * @param dialog the dialog interface
     * @param id     the button which was clicked
     */
    private void onExitDeclined(DialogInterface dialog, int id) {
        dialog.dismiss();
        exitBuilder = null;
        exitDialog = null;
    }

    /**
     * Cancelled the exit dialog via back button, dismiss the dialog.
     *
     * @param dialog the dialog interface
     */
    private void onExitCancelled(DialogInterface dialog) {
        dialog.dismiss();
        exitBuilder = null;
        exitDialog = null;
    }

    /**
     * Persists the selected card back.
     */
    public void saveCardBackPref() {
        // Each preference uses its own file with a key of the same name, and save and load must
        // use the same pair. Mode 0 is MODE_PRIVATE, and apply writes to disk asynchronously.
        SharedPreferences settings = getSharedPreferences("prefCardBack", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("prefCardBack", TriPeaksView.themeIndex);
        editor.apply();
    }

    /**
     * Persists the sound-enabled preference.
     */
    public void saveSoundPref() {
        SharedPreferences settings = getSharedPreferences("prefSound", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("prefSound", TriPeaksView.soundEnabled);
        editor.apply();
    }

    /**
     * Persists the time preference.
     */
    public void saveTimeSetting() {
        SharedPreferences settings = getSharedPreferences("prefTime", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("prefTime", TriPeaksView.clockShown);
        editor.apply();
    }

    /**
     * Persists the effect preference.
     */
    public void saveEffectPref() {
        SharedPreferences settings = getSharedPreferences("prefEffect", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("prefEffect", TriPeaksView.effectsOn);
        editor.apply();
    }

    /**
     * Schedules the notice dialog on the main thread.
     */
    @Override
    public void requestNotice() {
        // These callbacks post instead of acting directly, so dialogs, preferences and intents are
        // handled on the main thread whatever thread calls them.
        mainHandler.post(noticeTask);
    }

    /**
     * Schedules saving of the time preference on the main thread.
     */
    @Override
    public void requestTimeSave() {
        mainHandler.post(saveTimeTask);
    }

    /**
     * Schedules saving of the sound preference on the main thread.
     */
    @Override
    public void requestSoundSave() {
        mainHandler.post(saveSoundTask);
    }

    /**
     * Schedules stopping the sound and the ad check on the main thread.
     */
    @Override
    public void requestNewGame() {
        mainHandler.post(stopSoundTask);
    }

    /**
     * Stop the current sound effect, then show an ad or continue
     */
    public void stopSoundEffect() {
        soundPool.stop(winStreamId);
        showAdOrContinue();
    }

    /**
     * Schedules saving of the card back preference on the main thread.
     */
    @Override
    public void requestCardBackSave() {
        mainHandler.post(saveCardBackTask);
    }

    /**
     * Schedules saving of the effect preference on the main thread.
     */
    @Override
    public void requestEffectSave() {
        mainHandler.post(saveEffectTask);
    }

    /**
     * Schedules opening the developer store page on the main thread.
     */
    @Override
    public void requestStore() {
        mainHandler.post(storeTask);
    }

    /**
     * Show the restart confirmation dialog
     */
    @Override
    public void requestRestart() {
        mainHandler.post(restartDialogTask);
    }

    /**
     * Schedules opening the privacy policy on the main thread.
     */
    @Override
    public void requestPrivacyPolicy() {
        mainHandler.post(privacyTask);
    }

    /**
     * Show a dialog to restart the game
     */
    public void showRestartDialog() {

        restartBuilder = new AlertDialog.Builder(this);
        restartBuilder.setMessage(R.string.restart_question);
        restartBuilder.setPositiveButton(R.string.yes, (dialog, which) -> onRestartConfirmed(dialog, which));
        restartBuilder.setNegativeButton(R.string.no, (dialog, which) -> onRestartDeclined(dialog, which));
        restartBuilder.setOnCancelListener(dialog -> onRestartCancelled(dialog));
        if (!isFinishing()) {
            restartDialog = restartBuilder.show();
        }
    }

    /**
     * Confirmed the restart dialog, reset the level.
     *
     * @param dialog the dialog interface
     * @param id     the button which was clicked
     */
    private void onRestartConfirmed(DialogInterface dialog, int id) {
        // Restart returns to level 0 and clears both mode flags, then asks the view to redraw.
        GameGlobals.currentLevel = 0;
        TriPeaksView.faceUpMode = false;
        TriPeaksView.faceDownMode = false;
        glView.requestRender();
        dialog.dismiss();
        restartBuilder = null;
        restartDialog = null;
    }

    /**
     * Declined the restart dialog, dismiss the dialog.
     *
     * @param dialog the dialog interface
     * @param id     the button which was clicked
     */
    private void onRestartDeclined(DialogInterface dialog, int id) {
        dialog.dismiss();
        restartBuilder = null;
        restartDialog = null;
    }

    /**
     * Cancelled the restart dialog via back button, dismiss the dialog.
     *
     * @param dialog the dialog interface
     */
    private void onRestartCancelled(DialogInterface dialog) {
        dialog.dismiss();
        restartBuilder = null;
        restartDialog = null;
    }

    /**
     * Load and apply the persisted card back preference from SharedPreferences.
     */
    public void loadCardBackPref() {
        SharedPreferences settings = getSharedPreferences("prefCardBack", 0);
        TriPeaksView.themeIndex = settings.getInt("prefCardBack", TriPeaksView.themeIndex);
    }

    /**
     * Load and apply the persisted sound-enabled preference from SharedPreferences.
     */
    public void loadSoundPref() {
        SharedPreferences settings = getSharedPreferences("prefSound", 0);
        TriPeaksView.soundEnabled = settings.getBoolean("prefSound", TriPeaksView.soundEnabled);
    }

    /**
     * Load and apply the persisted time preference from SharedPreferences.
     */
    public void loadTimePref() {
        SharedPreferences settings = getSharedPreferences("prefTime", 0);
        TriPeaksView.clockShown = settings.getBoolean("prefTime", TriPeaksView.clockShown);
    }

    /**
     * Load and apply the persisted effect preference from SharedPreferences.
     */
    public void loadEffectPref() {
        SharedPreferences settings = getSharedPreferences("prefEffect", 0);
        TriPeaksView.effectsOn = settings.getBoolean("prefEffect", TriPeaksView.effectsOn);
    }

    /**
     * Loads an interstitial ad from Google AdMob. After the ad is dismissed a new one is
     * loaded while the ad show count is below 5.
     */
    public void loadInterstitialAd() {
        if (!adsDisabled) {

            // A failed load is not retried. interstitialAd stays null, and showAdOrContinue then
            // treats the due ad as unavailable.
            InterstitialAd.load(
                    this,
                    "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {}

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    interstitialAd = null;
                                    // Ads are shown only at counts 1 and 5, so a new ad is loaded
                                    // only while count 5 is still ahead. The call below advances
                                    // the count and starts the game that was held back while the
                                    // ad showed.
                                    if (adShowCount < 5) {
                                        loadInterstitialAd();
                                    }
                                    showAdOrContinue();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    interstitialAd = null;
                                    showAdOrContinue();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError err) {
                            interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Show an ad when the ad show count reaches 1 or 5.
     * Otherwise continue normally.
     */
    public void showAdOrContinue() {
        // Counts each call, and with ads enabled an ad is due only at counts 1 and 5. If that ad
        // is not loaded, the count skips an extra step and the slot is not retried: a missing ad
        // at count 1 moves the count to 2. While an ad shows, the new game waits for the ad
        // callback, which calls this method again and adds one more. Example: count 1 shows an ad,
        // and its dismissal makes the count 2 and starts the game. Calls 3 and 4 continue, 5 shows
        // an ad again, and from 6 on no ad is shown.
        continueAfterAd = false;
        adShowCount++;
        boolean showAd = false;

        if (!adsDisabled) {
            if (adShowCount == 1) { showAd = true; }
            else if (adShowCount == 5) { showAd = true; }
        }

        if (showAd) {
            if (interstitialAd == null) {
                continueAfterAd = true;
                adShowCount++;
            }
            else {
                interstitialAd.show(this);
            }
        }
        else { continueAfterAd = true; }

        if(continueAfterAd) {
            glView.startNewGame();
            glView.requestRender();
        }

    }

    /**
     * Shows the notice dialog.
     */
    private void showNoticeDialog() {

        noticeBuilder = new AlertDialog.Builder(this);
        noticeBuilder.setMessage(R.string.notice_message);
        noticeBuilder.setPositiveButton(R.string.ok, (dialog, which) -> onNoticeConfirmed(dialog, which));
        noticeBuilder.setOnCancelListener(dialog -> onNoticeCancelled(dialog));
        if (!isFinishing()) {
            noticeDialog = noticeBuilder.show();
        }

    }

    /**
     * Confirmed the notice dialog, dismiss the dialog.
     *
     * @param dialog the dialog interface
     * @param id     the button which was clicked
     */
    private void onNoticeConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        noticeBuilder = null;
        noticeDialog = null;
    }

    /**
     * Cancelled the notice dialog via back button, dismiss the dialog.
     *
     * @param dialog the dialog interface
     */
    private void onNoticeCancelled(DialogInterface dialog) {
        dialog.dismiss();
        noticeBuilder = null;
        noticeDialog = null;
    }

    /**
     * Handle back button press by showing the exit confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Open the privacy policy in a browser
     */
    public void openPrivacyPolicy() {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setData(Uri.parse("https://developer.example/privacypolicy.html"));
        startActivity(openIntent);
    }

}
