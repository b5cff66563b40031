/*
 * Checks that a colour picked for the maths keys paints those keys, survives a restart and is
 * undone by the colours screen's reset. openColors pauses the calculator before the colours screen
 * starts, and close resumes it afterwards, as on a device. pick drives the colour picker for the
 * maths group and hands its result back to the colours screen.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ColorsTest extends AppTest {

    private ActivityController<Colors> openColors() {
        mainController.pause();
        shadowOf(main).clickMenuItem(R.id.mColors);
        return next(main, Colors.class);
    }

    private void close(ActivityController<Colors> colors, int button) {
        colors.get().findViewById(button).performClick();
        idle();
        colors.pause().stop().destroy();
        mainController.resume();
    }

    private int keyColor(String caption) {
        // Reads the colour from the key's background, which the calculator sets as a
        // ColorDrawable.
        return ((ColorDrawable) key(caption).getBackground()).getColor();
    }

    /** Opens the picker of the maths keys, enters code there and leaves it with button. */
    private ClrPicker pick(ActivityController<Colors> colors, String code, int button) {
        colors.get().findViewById(R.id.Color04_Math).performClick();
        ActivityController<ClrPicker> picker = next(colors.get(), ClrPicker.class);
        EditText field = picker.get().findViewById(R.id.ColorPickerCode);
        field.setText(code);
        // The editor action applies the typed code before the button is pressed, and returnTo then
        // passes the picker's result to the colours screen.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.get().findViewById(button).performClick();
        picker.pause().stop().destroy();
        returnTo(colors.get());
        return picker.get();
    }

    @Test
    public void aPickedColourPaintsItsKeysIsKeptAndResets() {
        startMain();
        int mathDefault = keyColor("+");
        ActivityController<Colors> colors = openColors();
        // "zz" is not a hex code, so Done leaves the maths colour at its default and a toast names
        // the error.
        ClrPicker picker = pick(colors, "zz", R.id.buttonDone);
        assertTrue(picker.findViewById(R.id.picker) instanceof ColorPicker);
        assertTrue(picker.findViewById(R.id.saturationbar) instanceof SaturationBar);
        assertTrue(picker.findViewById(R.id.valuebar) instanceof ValueBar);
        assertEquals("Error: Not a valid number", ShadowToast.getTextOfLatestToast());
        assertEquals(mathDefault, Main.colorMath);
        // Leaving the picker with Reset keeps the default, even though a valid code was typed.
        pick(colors, "112233", R.id.buttonReset);
        assertEquals(mathDefault, Main.colorMath);
        pick(colors, "336699", R.id.buttonDone);
        close(colors, R.id.buttonDone);
        // assertNear lets each colour channel differ by up to 2.
        assertNear(0xff336699, keyColor("+"));

        restart();
        // The × key, another maths key, still has the colour after a restart, so the colour was
        // saved.
        assertNear(0xff336699, keyColor("×"));
        colors = openColors();
        colors.get().findViewById(R.id.buttonReset).performClick();
        // The colours screen's reset asks for confirmation, and its positive button brings the
        // default colours back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        close(colors, R.id.buttonDone);
        assertEquals(mathDefault, keyColor("+"));
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
    }
}
