package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class UnitTest extends AppTest {

    /** Presses a conversion key and taps the units given in its picker (none: Cancel). */
    private void convert(String category, String... units) {
        mainController.pause();
        press(category);
        ActivityController<FloatViews> picker = next(main, FloatViews.class);
        assertEquals(category, text(picker.get(), R.id.unitTitle));
        if (units.length == 0) picker.get().findViewById(R.id.fUnitCancel).performClick();
        for (String unit : units) {
            View choice = keyOf(picker.get(), R.id.unit01, unit);
            assertEquals(View.VISIBLE, choice.getVisibility());
            choice.performClick();
        }
        idle();
        picker.pause().stop().destroy();
        returnTo(main);
        mainController.resume();
    }

    @Test
    public void thePickedUnitConvertsXWithinItsCategory() {
        startMain();
        press("5");
        convert("Length", "km");
        assertEquals("5 km", x());
        convert("Length", "m");
        assertEquals("5000 m", x());
        convert("Length");
        assertEquals("5000 m", x());
        // A unit of another category is taken as it is, not converted.
        convert("Mass", "kg");
        assertEquals("5000 kg", x());
        press("CLR", "2");
        convert("Mass", "kg");
        convert("Mass", "lb");
        assertEquals("4.4092452437 lb", x());
        // Two quick taps: X takes the unit of one of them, not of their two offsets added.
        convert("Mass", "kg", "g");
        assertEquals("2000 g", x());
    }
}
