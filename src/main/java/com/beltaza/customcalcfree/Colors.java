/*
 * Shows one button per color group (function groups, numbers, main and side background) and lets
 * the user edit each through ClrPicker or restore a default palette. A press records the group
 * index, current color and name in static fields and starts ClrPicker with request 28.
 * onActivityResult then copies the returned selectedColor into the matching inherited color field,
 * and onResume redraws the buttons. Reset overwrites all eleven fields with a palette chosen by
 * calcState.themeStyle and closes. When the activity is destroyed, onDestroy writes the eleven
 * colors to the default SharedPreferences and repaints the main and three sheet views with them.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/*
 *                   Custom Calculator
 *                      Colors Activity
 *
 * This activity manages the Color Options component.
 *
 */

public class Colors extends Main {
    /*===========================  Auxiliary Functions  =================================*/

    //================================ Code Common Functions ============================

    // Done Button - Click Event
    // =========================
    public void colorDone(@SuppressWarnings("unused") View v) {
        // Closing is enough, because onDestroy saves the colors and redraws the calculator views.
        finish();
    }

    // Reset Color Button - Click Event
    // ================================
    public void colorReset(@SuppressWarnings("unused") View v) {

        // setCancelable(false) stops Back or an outside tap from dismissing the dialog, so the
        // user must answer Yes or No.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        alertDialogBuilder.setTitle(R.string.Warning)
                .setMessage(R.string.ResetMsg2)
                .setCancelable(false)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Each themeStyle range has its own default palette; all eleven
                                // fields that pressGroupColor can edit are overwritten together.
                                if (calcState.themeStyle > 1) {
                                    colorMain = 0xffc7c7c7;
                                    colorSide = 0xff56595d;
                                    colorConv = 0xff3f5218;
                                    colorStat = 0xff2e2618;
                                    colorBus = 0xff2c585e;
                                    colorTime = 0xff6a604c;
                                    colorFin = 0xff0c2835;
                                    colorTrig = 0xff1a443c;
                                    colorClr = 0xffff5132;
                                    colorMath = 0xff3a3b38;
                                    colorNum = 0xff171717;
                                } else {
                                    colorMain = 0xff0a2630;
                                    colorSide = 0xff25252e;
                                    colorConv = 0xff71942c;
                                    colorStat = 0xff9e8354;
                                    colorBus = 0xff67cddc;
                                    colorTime = 0xffa79778;
                                    colorFin = 0xff39bafc;
                                    colorTrig = 0xff358c7b;
                                    colorClr = 0xffff5132;
                                    colorMath = 0xffb7bdb4;
                                    colorNum = 0xffffffff;
                                }
                                // finish() below leads to onDestroy, which stores these defaults
                                // and repaints the calculator views, so the values must be set
                                // before it.
                                mainView.invalidate();

                                dialog.cancel();
                                finish();
                            }
                        })

                .setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No leaves every color as it was and keeps this screen open.
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Color Main
    // ==========
    public void colorMain(@SuppressWarnings("unused") View v) {
        // Repaints this screen's background with the main background color, the same gradient
        // initColorButtons applies.
        View layoutColors = findViewById(R.id.LayoutColors);
        applyGradientBackground(layoutColors, colorMain);
    }

    // Color Side
    // ==========
    public void colorSide(@SuppressWarnings("unused") View v) {
        // Same as colorMain but with the side background color, matching ClrPicker's preview for
        // group 10.
        View layoutColors = findViewById(R.id.LayoutColors);
        applyGradientBackground(layoutColors, colorSide);
    }

    // Color Button Function Selector and Highlight Activator - Press Event
    // ====================================================================
    public static int selectedColor;
    /**
     * These static fields are the hand-off to ClrPicker: pressGroupColor fills them, ClrPicker
     * reads them and overwrites selectedColor, and onActivityResult reads selectedColor and
     * selectedGroupIndex on return.
     */
    public static String selectedGroupName = "";

    public static int selectedGroupIndex = 0;

    public void pressGroupColor(View v) {
        // The eleven button ids must be consecutive from Color01_Bus to Color11_Side in the array
        // order. The offset indexes both arrays and the switch in onActivityResult, e.g.
        // Color03_Conv gives 2, colorConv and ConvFunc. An id outside that run throws
        // ArrayIndexOutOfBoundsException.
        selectedGroupIndex = v.getId() - R.id.Color01_Bus;
        // Built at each press, so it holds the current field values.
        int[] colorDef = {
                colorBus, colorFin, colorConv, colorMath,
                colorTime, colorStat, colorClr, colorTrig,
                colorNum, colorMain, colorSide
        };
        String[] colorDes = {
                getResources().getString(R.string.BusFunc), getResources().getString(R.string.FinFunc),
                getResources().getString(R.string.ConvFunc), getResources().getString(R.string.MathFunc),
                getResources().getString(R.string.TimeFunc), getResources().getString(R.string.StatFunc),
                getResources().getString(R.string.ClrFun), getResources().getString(R.string.TrigFunc),
                getResources().getString(R.string.NumFunc), getResources().getString(R.string.MainBck),
                getResources().getString(R.string.SideBck)
        };

        selectedColor = colorDef[selectedGroupIndex];
        selectedGroupName = colorDes[selectedGroupIndex];

        Intent intent = new Intent(Colors.this, ClrPicker.class);
        intent.putExtra("Screen", "ColorPicker");
        // Request code 28 is what onActivityResult checks before applying the returned color.
        startActivityForResult(intent, 28);
    }

    // Set up one color button
    // =======================
    @SuppressLint("ClickableViewAccessibility")
    public void setupColorButton(int id, int idx, int text) {
        // idx goes both to drawButton and to the view's tag, so code holding only the button can
        // read it back; every button shares releaseTouchListener.
        Button button = findViewById(id);
        drawButton(idx, button, 25);
        button.setTextSize(buttonScale);
        button.setText(getResources().getText(text));
        button.setTag(idx);
        button.setOnTouchListener(releaseTouchListener);
    }

    // Initialize color buttons on resume
    // ==================================
    public void initColorButtons() {
        // Outside Views
        // =============
        View layoutColors = findViewById(R.id.LayoutColors);

        applyGradientBackground(layoutColors, colorMain);


        // This runs from onResume, which Android calls after onActivityResult, so a color just
        // returned from ClrPicker is already in its field when the buttons are drawn.
        setupColorButton(R.id.Color01_Bus, 601, R.string.BusFunc);
        setupColorButton(R.id.Color02_Fin, 401, R.string.FinFunc);
        setupColorButton(R.id.Color03_Conv, 1001, R.string.ConvFunc);
        setupColorButton(R.id.Color04_Math, 201, R.string.MathFunc);
        setupColorButton(R.id.Color05_Time, 501, R.string.TimeFunc);
        setupColorButton(R.id.Color06_Stat, 712, R.string.StatFunc);
        setupColorButton(R.id.Color07_Clr, 185, R.string.ClrFun);
        setupColorButton(R.id.Color08_Trig, 301, R.string.TrigFunc);
        setupColorButton(R.id.Color09_Num, 11, R.string.NumFunc);
        setupColorButton(R.id.Color10_Main, 201, R.string.MainBck);
        setupColorButton(R.id.Color11_Side, 201, R.string.SideBck);
    }


    //================================ Picker On Activity Result ========================

    // On Activity Result for Color Picker
    // ===================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Return from Color Picker
        // ========================
        if (requestCode == 28 && resultCode == RESULT_OK) {
            // Only ClrPicker's Done gives RESULT_OK; Cancel and Back leave the color as it was.
            // An index outside 0 to 10 changes nothing.
            switch (selectedGroupIndex) {
                // The cases follow the colorDef order in pressGroupColor; changing one order
                // without the other stores the color in the wrong group.
                case 0:
                    colorBus = selectedColor;
                    break;
                case 1:
                    colorFin = selectedColor;
                    break;
                case 2:
                    colorConv = selectedColor;
                    break;
                case 3:
                    colorMath = selectedColor;
                    break;
                case 4:
                    colorTime = selectedColor;
                    break;
                case 5:
                    colorStat = selectedColor;
                    break;
                case 6:
                    colorClr = selectedColor;
                    break;
                case 7:
                    colorTrig = selectedColor;
                    break;
                case 8:
                    colorNum = selectedColor;
                    break;
                case 9:
                    colorMain = selectedColor;
                    break;
                case 10:
                    colorSide = selectedColor;
                    break;
            }
        }
    }

    /*===============================   Main Functions  ================================*/

    // On Create
    // =========
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Unlike ClrPicker, the layout is set once here; onResume only redraws the buttons.
        super.onCreate(savedInstanceState);
        // Set Content View
        // ================
        setContentView(R.layout.colors);

        // Reset Default Button
        // ====================
        Button button = findViewById(R.id.buttonReset);
        button.setTextSize(buttonScale);

        // Done Button
        // ===========
        button = findViewById(R.id.buttonDone);
        button.setTextSize(buttonScale);
    }

    // On Destroy
    // ==========
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Store colors
        // ============
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            editor.putString("colorBus", Integer.toString(colorBus));
            editor.putString("colorFin", Integer.toString(colorFin));
            editor.putString("colorMath", Integer.toString(colorMath));
            editor.putString("colorClr", Integer.toString(colorClr));
            editor.putString("colorStat", Integer.toString(colorStat));
            editor.putString("colorTime", Integer.toString(colorTime));
            editor.putString("colorTrig", Integer.toString(colorTrig));
            editor.putString("colorConv", Integer.toString(colorConv));
            editor.putString("colorNum", Integer.toString(colorNum));
            editor.putString("colorMain", Integer.toString(colorMain));
            editor.putString("colorSide", Integer.toString(colorSide));
            // apply() updates the preferences in memory at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
            showMessage(getBaseContext(), "Store Colors Error", Toast.LENGTH_LONG);
        }

        // Refresh Main View
        // =================
        applyGradientBackground(mainView, colorMain);
        // The calculator's views are repainted here so the screen this activity returns to shows
        // the new colors. The main view uses colorMain, and the three sheets use colorSide, each
        // with its own key set from calcState.
        drawKeyboardButtons(R.id.MainBut00, calcState.mainKeys, mainView, this);

        applyGradientBackground(sheet1View, colorSide);
        drawKeyboardButtons(R.id.Sh1Button00, calcState.sheet1Keys, sheet1View, this);

        applyGradientBackground(sheet2View, colorSide);
        drawKeyboardButtons(R.id.Sh2Button00, calcState.sheet2Keys, sheet2View, this);

        applyGradientBackground(sheet3View, colorSide);
        drawKeyboardButtons(R.id.Sh3Button00, calcState.sheet3Keys, sheet3View, this);

    }

    // On Options Selection Function
    // =============================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Program Usage
        // =============
        Intent intent = new Intent(Colors.this, FloatViews.class);
        // The item id is not checked, so any item opens the colors help screen. Request 27 has no
        // branch in onActivityResult, so nothing happens on return.
        intent.putExtra("Screen", "HelpColors");
        startActivityForResult(intent, 27);

        return super.onOptionsItemSelected(item);
    }

    // On Prepare Options Menu
    // =======================
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Strips the inherited calculator entries and adds the help menu; returning true lets the
        // menu show, unlike ClrPicker.
        menu.removeItem(R.id.m001Worksheets);
        menu.removeItem(R.id.m010Functions);
        menu.removeItem(R.id.m060ResetDef);
        menu.removeItem(R.id.m070action_settings);
        menu.removeItem(R.id.m071about);
        menu.removeItem(R.id.m050Support);
        menu.removeItem(R.id.help);

        getMenuInflater().inflate(R.menu.help, menu);

        return true;
    }


    // On Resume
    // =========
    @Override
    public void onResume() {
        super.onResume();

        // Redraws all eleven buttons from the current fields, so a color applied in
        // onActivityResult just before shows here.
        initColorButtons();
    }

    // On Save Instance State
    // ======================
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is kept here; the colors live in the inherited fields and reach
        // preferences through onDestroy.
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
