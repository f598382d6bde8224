package com.ralvevo.naroureader;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): boots the app under Robolectric from the manifest's application to
 * its launcher activity, with the stand-ins of the site and the service running, and saves a
 * picture of the screen that shows as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule public StandIns standIns = new StandIns();

    @Test
    public void start() throws Exception {
        Activity shown = new AppHost().launch();
        System.out.println("Showing " + shown.getClass().getName() + ": "
                + AppHost.screenshot(shown, new File("target/start.png")).getAbsolutePath());
    }
}
