package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FormatTest extends AppTest {

    /** Chooses a number format from the settings menu and taps the view given, or Cancel. */
    private void choose(int menuItem, int view) {
        mainController.pause();
        shadowOf(main).clickMenuItem(menuItem);
        ActivityController<FloatViews> picker = next(main, FloatViews.class);
        for (int d = 0; d < 14; d++) {
            assertEquals(View.VISIBLE, picker.get().findViewById(R.id.digits00 + d).getVisibility());
            assertEquals(Integer.toString(d), text(picker.get(), R.id.digits00 + d));
        }
        picker.get().findViewById(view).performClick();
        idle();
        picker.pause().stop().destroy();
        mainController.resume();
    }

    @Test
    public void fixSciAndEngShowTheChosenDigitsAndFixIsKept() {
        startMain();
        press("1", "2", "3", "4", ".", "5", "6", "7", "8", "ENTER");
        assertEquals("1234.5678", x());
        choose(R.id.mFix, R.id.digits00 + 2);
        assertEquals("1234.57", x());
        choose(R.id.mSci, R.id.digits00 + 3);
        assertEquals("1.235E3", x());
        choose(R.id.mEng, R.id.digits00 + 1);
        assertEquals("1.2E3", x());
        choose(R.id.mFix, R.id.digitsCancel);
        assertEquals("1.2E3", x());
        choose(R.id.mFix, R.id.digits00 + 2);

        restart();
        assertEquals("1234.57", x());
        // Eng keeps the exponent a multiple of 3, and a mantissa rounded up to the next power
        // moves on to the next exponent.
        press("9", "9", "9", "9", "9", "ENTER");
        choose(R.id.mEng, R.id.digits00 + 1);
        assertEquals("100.0E3", x());
        choose(R.id.mSci, R.id.digits00 + 2);
        assertEquals("1.00E5", x());
    }
}
