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
        return ((ColorDrawable) key(caption).getBackground()).getColor();
    }

    @Test
    public void aPickedColourPaintsItsKeysIsKeptAndResets() {
        startMain();
        int mathDefault = keyColor("+");
        ActivityController<Colors> colors = openColors();
        colors.get().findViewById(R.id.Color04_Math).performClick();
        ActivityController<ClrPicker> picker = next(colors.get(), ClrPicker.class);
        assertTrue(picker.get().findViewById(R.id.picker) instanceof ColorPicker);
        assertTrue(picker.get().findViewById(R.id.saturationbar) instanceof SaturationBar);
        assertTrue(picker.get().findViewById(R.id.valuebar) instanceof ValueBar);
        EditText code = picker.get().findViewById(R.id.ColorPickerCode);
        code.setText("zz");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Error: Not a valid number", ShadowToast.getTextOfLatestToast());
        assertEquals(mathDefault, Colors.selectedColor);
        code.setText("336699");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.get().findViewById(R.id.buttonDone).performClick();
        picker.pause().stop().destroy();
        returnTo(colors.get());
        close(colors, R.id.buttonDone);
        assertNear(0xff336699, keyColor("+"));

        restart();
        assertNear(0xff336699, keyColor("×"));
        colors = openColors();
        colors.get().findViewById(R.id.buttonReset).performClick();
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
