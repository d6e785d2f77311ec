/*
 * Launches whatever activity the package manager names as launcher, lets three simulated seconds
 * pass on the main looper, then prints and screenshots the activity started next.
 */
package com.jalratix.swipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: the launcher activity, the splash, then the screen it routes to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Host.launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        // idleFor advances the main looper's clock by three seconds and runs the tasks due by
        // then, so a delayed hand-off can start the next activity before Host.next() reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity screen = Host.next();
        System.out.println("Showing: " + screen.getClass().getSimpleName());
        Host.png(screen, "start");
    }
}
