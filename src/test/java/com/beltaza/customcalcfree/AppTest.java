package com.beltaza.customcalcfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import unnamed.Billing;

/** Starts each test on a fresh process state, the way the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected ActivityController<Main> mainController;
    protected Main main;
    /** The screen that next() started last. */
    protected Activity lastStarted;
    /** Each screen that next() started, with its controller. */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void freshUser() {
        Billing.entries.clear();
        freshProcess();
    }

    private static void freshProcess() {
        Main.calcState = null;
        Main.mainView = null;
        Main.secondaryView = null;
        Main.entering = false;
        Main.displayText = "";
    }

    /** Launches the calculator screen, as the launcher does. */
    protected Main startMain() {
        mainController = Robolectric.buildActivity(Main.class).setup();
        main = mainController.get();
        return main;
    }

    /** Ends the process and starts the app again: only what was saved survives. */
    protected Main restart() {
        mainController.pause().stop().destroy();
        freshProcess();
        return startMain();
    }

    /** Presses the calculator keys whose captions are given. */
    protected void press(String... captions) {
        for (String caption : captions) {
            key(caption).performClick();
        }
        idle();
    }

    protected View key(String caption) {
        for (int id : new int[]{R.id.MainBut00, R.id.Sh1Button00, R.id.Sh2Button00, R.id.Sh3Button00}) {
            View key = keyOf(main, id, caption);
            if (key != null) return key;
        }
        throw new AssertionError("no key " + caption);
    }

    /** The view with that caption in the run of views from firstId on, or null. */
    protected static View keyOf(Activity screen, int firstId, String caption) {
        for (int i = 0; screen.findViewById(firstId + i) instanceof TextView; i++) {
            TextView key = screen.findViewById(firstId + i);
            if (key.getText().toString().equals(caption)) return key;
        }
        return null;
    }

    /**
     * Taps field on screen, types the Mini keys whose captions are given, ends with "Done" or
     * "Cancel", and hands Mini's result back to screen.
     */
    protected void typeInto(Activity screen, int field, String... keys) {
        typeInto(screen, screen.findViewById(field), keys);
    }

    protected void typeInto(Activity screen, View field, String... keys) {
        field.performClick();
        // As on a device, screen pauses under Mini, and gets Mini's result before it resumes.
        screens.get(screen).pause();
        ActivityController<Mini> mini = next(screen, Mini.class);
        for (String caption : keys) {
            keyOf(mini.get(), R.id.Mini01_Mem, caption).performClick();
        }
        mini.pause().stop().destroy();
        returnTo(screen);
        screens.get(screen).resume();
        idle();
    }

    /** Hands the result of the screen that next() started last back to screen. */
    protected void returnTo(Activity screen) {
        shadowOf(screen).receiveResult(lastStarted.getIntent(), shadowOf(lastStarted).getResultCode(),
                shadowOf(lastStarted).getResultIntent());
        idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected String x() {
        return ((TextView) main.findViewById(R.id.textViewX)).getText().toString();
    }

    protected String y() {
        return ((TextView) main.findViewById(R.id.textViewY)).getText().toString();
    }

    /** Starts the screen that activity asked for last, with the intent it gave. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        lastStarted = started.get();
        screens.put(lastStarted, started);
        return started;
    }

    /** Runs what the main thread has due, animations included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
