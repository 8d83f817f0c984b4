// The host's part beside the GL stand-in: starts MainActivity under Robolectric as Android would,
// lets the main looper run for a few seconds, and prints the screen shown and the surface size.
// Run it with: mvn -q test -Dtest=Launcher
package com.cyrerel.tripeaks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TriPeaksView view = (TriPeaksView) activity.rootLayout.getChildAt(0);
        System.out.println("screen " + GameGlobals.currentLevel + ", surface " + view.surfaceWidth + " x " + view.surfaceHeight);
    }
}
