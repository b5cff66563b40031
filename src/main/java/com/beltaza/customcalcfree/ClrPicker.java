/*
 * Lets the user pick one color for the group chosen in Colors, using a hue wheel with saturation
 * and value bars or a six-digit hex field. Colors passes the starting color, group name and index
 * in its static selectedColor, selectedGroupName and selectedGroupIndex, and sends "ColorPicker"
 * as the Screen extra. onCreate stores that extra, and onResume builds the screen only when it
 * matches. Wheel moves and hex entries both write the new color straight into Colors.selectedColor
 * and keep the field, label and background preview in step. Done returns RESULT_OK so Colors
 * commits selectedColor; Cancel returns without a result.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import java.util.Locale;

/*
 *                   Custom Calculator
 *                Color Picker Activity
 *
 * This activity manages the Color Picker component.
 *
 */

public class ClrPicker extends Main {
    /*===========================  Auxiliary Functions  =================================*/

    // Color Picker Color Selection
    // ============================
    public ColorPicker picker;

    // Done Button - Release Event
    // ===========================
    public void colorPDone(@SuppressWarnings("unused") View v) {
        // Colors reads selectedColor back in onActivityResult; this is the only channel for the
        // chosen color, and RESULT_OK tells it to take it.
        Colors.selectedColor = picker.getColor();
        // setResult has to come before finish(), which closes the activity and delivers whatever
        // result is set at that moment.
        setResult(RESULT_OK);
        finish();
    }

    // Cancel Button - Release Event
    // =============================
    public void colorPCancel(@SuppressWarnings("unused") View v) {
        // Closes without a result, so Colors leaves the color as it was, although the wheel
        // listener and hex field have already updated selectedColor.
        finish();
    }

    // Hex Code EditText Listener - Action Done Handler
    // ================================================
    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Returns true for every action, not only Done, so the field consumes each editor action,
        // but only Done applies the code. The "#FF" prefix forces full opacity, so typing 00ff00
        // gives "#FF00FF00", an opaque green.
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String sNum = "";
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sNum = "#FF" + ((EditText) v).getText().toString().toUpperCase(Locale.US);
                applyHexCode(v, sNum);
            }
            return true;
        }
    };

    // Hex Code EditText Listener - Focus Change Handler
    // =================================================
    public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        // Losing focus applies the code the same way as the Done key, so a value typed and then
        // left by tapping elsewhere still takes effect.
        public void onFocusChange(View v, boolean hasFocus) {
            String sNum = "";
            if (!hasFocus) { //Update Code
                sNum = "#FF" + ((EditText) v).getText().toString().toUpperCase(Locale.US);
                applyHexCode(v, sNum);
            }
        }
    };

    //================================ Code Common Functions =============================

    // Update Code
    // ===========
    public void applyHexCode(View v, String sNum) {
        // Shared by both hex listeners. Color.parseColor throws IllegalArgumentException for text
        // it cannot read, which lands in the catch. selectedColor is left unchanged in that case
        // because it is assigned only after the parse. On success the view whose id is one below
        // the field's id is also recolored.
        int num;
        try {
            num = Color.parseColor(sNum);
            Colors.selectedColor = num;
            ((EditText) v).setTextColor(Colors.selectedColor);
            // Writes the code back in canonical form: an opaque color gives eight hex digits and
            // substring(2) drops the alpha pair, e.g. 0xFF1A2B3C gives "ff1a2b3c", shown as
            // "1A2B3C".
            sNum = Integer.toHexString(Colors.selectedColor).substring(2).toUpperCase(Locale.US);
            ((EditText) v).setText(sNum);
            ((TextView) findViewById(v.getId() - 1)).setTextColor(Colors.selectedColor);
            picker.setColor(Colors.selectedColor);
        } catch (Exception e) {
            // The toast is the only feedback; the field keeps the rejected text because setText is
            // skipped.
            showMessage(getBaseContext(), "Error: Not a valid number", Toast.LENGTH_LONG);
        }
    }

    /*===============================   Main Functions  ================================*/

    // On Create
    // =========
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get screen name from Intent
        // ===========================
        Intent intent = getIntent();
        // lastResult, inherited from Main, holds the Screen extra; Colors always sends
        // "ColorPicker", which onResume checks before building anything.
        lastResult = intent.getStringExtra("Screen");
    }


    // On Destroy
    // ==========
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // On Prepare Options Menu
    // =======================
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from showing on this screen; the menuState value
        // is only stored in calcState.
        calcState.menuState = 25496;
        return false;
    }

    // On Resume
    // =========
    @SuppressLint("DefaultLocale")
    @Override
    public void onResume() {
        super.onResume();

        // Main Section
        // ============
        if (lastResult.equals("ColorPicker")) {  //Set layout
            // The layout is set in onResume, so it is rebuilt from the static fields each time the
            // screen comes to the foreground.
            setContentView(R.layout.colorpicker);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Outside Views
            // =============
            View layoutColors = findViewById(R.id.LayoutColors);

            // Group 10 is the side background, so its preview starts on colorSide; every other
            // group, including 9 for the main background, starts on colorMain.
            int color = colorMain;
            if (Colors.selectedGroupIndex == 10) color = colorSide;

            applyGradientBackground(layoutColors, color);

            // Group Name Text Color
            // =====================
            TextView text = findViewById(R.id.ColorPickerGroup);
            text.setText(Colors.selectedGroupName);
            // Only groups 0 to 7 color the label at start, using white when themeStyle is above 1;
            // groups 8 to 10 keep the layout's own text color. The hex field below follows the
            // same rule.
            if (Colors.selectedGroupIndex < 8) {
                if (calcState.themeStyle > 1) text.setTextColor(0xffffffff);
                else text.setTextColor(Colors.selectedColor);
            }
            text.setTextSize(buttonScale);


            // Color Hex Code Value
            // ====================
            EditText etext = findViewById(R.id.ColorPickerCode);
            if (Colors.selectedGroupIndex < 8) {
                if (calcState.themeStyle > 1) etext.setTextColor(0xffffffff);
                else etext.setTextColor(Colors.selectedColor);
            }
            etext.setTextSize(buttonScale);
            etext.setBackgroundColor(colorMain);

            etext.setOnEditorActionListener(editorActionListener);
            etext.setOnFocusChangeListener(focusChangeListener);

            String sNum = Integer.toHexString(Colors.selectedColor).substring(2).toUpperCase(Locale.US);
            etext.setText(sNum);

            // Color Picker
            // ============
            picker = findViewById(R.id.picker);
            SaturationBar saturationBar = findViewById(R.id.saturationbar);
            ValueBar valueBar = findViewById(R.id.valuebar);
            picker.addSaturationBar(saturationBar);
            picker.addValueBar(valueBar);
            // The old center keeps the starting color for comparison, and
            // setShowOldCenterColor(true) below makes that half visible.
            picker.setOldCenterColor(Colors.selectedColor);
            picker.setColor(Colors.selectedColor);

            // Each wheel or bar change writes selectedColor at once. Groups 0 to 8 recolor the
            // field and label (white when themeStyle is above 1). Groups 9 and 10 repaint the
            // background preview with the new color instead.
            picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    Colors.selectedColor = color;
                    EditText etext = findViewById(R.id.ColorPickerCode);
                    String sNum = Integer.toHexString(Colors.selectedColor).substring(2).toUpperCase(Locale.US);
                    etext.setText(sNum);
                    if (Colors.selectedGroupIndex <= 8) {
                        TextView text = findViewById(R.id.ColorPickerGroup);
                        if (calcState.themeStyle > 1) {
                            etext.setTextColor(0xffffffff);
                            text.setTextColor(0xffffffff);
                        } else {
                            etext.setTextColor(Colors.selectedColor);
                            text.setTextColor(Colors.selectedColor);
                        }
                    } else {
                        View layoutColors = findViewById(R.id.LayoutColors);
                        applyGradientBackground(layoutColors, Colors.selectedColor);
                    }
                }
            });
            picker.setShowOldCenterColor(true);

            // Reset Button
            // ============
            Button button = findViewById(R.id.buttonReset);
            button.setTextSize(buttonScale);

            // Done Button
            // ===========
            button = findViewById(R.id.buttonDone);
            // Both buttons are only scaled to buttonScale here, like the label and field.
            button.setTextSize(buttonScale);
        }
    }

    // On Save Instance State
    // ======================
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // On Start
    // ========
    @Override
    public void onStart() {
        super.onStart();
    }

    // On Stop
    // =======
    @Override
    public void onStop() {
        super.onStop();
    }
}
