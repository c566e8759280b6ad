package com.brilaRia.aghanimasnawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here, the way Android would: launches each launcher
 * screen, runs the services it starts, delivers their bindings and broadcasts, and prints what the
 * screen shows. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
        AudioplayerActivity.class, Audioplayer_1585524992_67ecfd964a.class,
        Audioplayer_1585524993_24cac7d147.class, Audioplayer_1585524993_62ee60c801.class,
        Audioplayer_1585524993_bae6fb4aec.class);

    /**
     * Launches a screen with the audio cache bound to it, and runs what it starts.
     */
    static ActivityController<? extends AudioplayerActivity> startScreen(
        Class<? extends AudioplayerActivity> screen) {
        Application application = RuntimeEnvironment.getApplication();
        // The cache is built before the screen so that the screen's bindService reaches this
        // instance.
        ServiceController<AudioCacheService> cache =
            Robolectric.buildService(AudioCacheService.class).create();
        // Attached, so start intents for AudioCacheService reach this instance instead of creating
        // a second one.
        ServiceRunner.attach(cache);
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, AudioCacheService.class), cache.get().onBind(null));
        ActivityController<? extends AudioplayerActivity> controller =
            Robolectric.buildActivity(screen).setup();
        ServiceRunner.runAll();
        // Lets the list lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    @Test
    public void start() {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity activity = startScreen(screen).get();
            System.out.println(activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.track_list);
            // Only the rows laid out on screen are children, so tracks below them are not printed.
            for (int i = 0; i < list.getChildCount(); ++i) {
                View row = list.getChildAt(i);
                System.out.println("    " +
                    ((TextView)row.findViewById(R.id.track_title)).getText() + " - " +
                    ((TextView)row.findViewById(R.id.track_description)).getText());
            }
        }
    }
}
