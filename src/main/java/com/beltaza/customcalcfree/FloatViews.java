/*
 * Runs a small secondary screen of the calculator, chosen by the "Screen" string carried by the
 * starting Intent: an about page, a decimal-digits picker for fixed, scientific or engineering
 * format, a unit picker, a what's-new page or one of several help texts. onCreate stores that
 * string in lastResult, and onResume builds the matching layout, so the screen is rebuilt on each
 * resume. The pickers share calcState with the rest of the app. A digit tap writes decimals and
 * numFormat and saves them to preferences, a unit tap writes unitCode, and cancel or back sets
 * unitCode to 0. Both pickers play a short squash animation and close the activity only when it
 * ends.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

public class FloatViews extends Main {

    /**
     * Squashes the view with buttonId to zero height about its vertical middle and back, keeping
     * the x scale at 1.0, with an overshoot of tension 1.5 as tap feedback. Nothing listens for
     * its end, so it never closes the screen by itself.
     */
    public void animateButton(final int buttonId) {
        final AnimationSet animS = new AnimationSet(false);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Each half takes animationScale * 150 ms, and the single reversed repeat doubles it. For
        // example animationScale 1.0 gives 150 ms collapsing and 150 ms back, 300 ms in all.
        scaleAnim.setDuration((int) (calcState.animationScale * 300 * 0.5));
        scaleAnim.setRepeatCount(1);
        scaleAnim.setRepeatMode(Animation.REVERSE);
        animS.addAnimation(scaleAnim);
        animS.setInterpolator(new OvershootInterpolator(1.5f));
        findViewById(buttonId).startAnimation(animS);
    }


    /**
     * Shows the about layout with the app's version name, which is left empty if the package
     * lookup fails. Each of the three link views opens its web page through an ACTION_VIEW intent,
     * so whichever app handles that link shows it.
     */
    public void showAbout() {
        setContentView(R.layout.about);
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.AboutVer)).setText(versionName);
        findViewById(R.id.Terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/web/terms.html")));
            }
        });
        findViewById(R.id.Privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/web/privacy.html")));
            }
        });
        findViewById(R.id.License).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/web/license.html")));
            }
        });
    }

    /**
     * ADone and DigitCancel only close the activity and leave calcState as it is. Their View
     * parameter matches the signature a layout's onClick attribute requires.
     */
    public void ADone(View view) {
        finish();
    }

    public void DigitCancel(View view) {
        finish();
    }


    /**
     * Cancelling the unit picker leaves unitCode at 0 instead of a unit code, the same result as
     * the back key gives in onBackPressed.
     */
    public void fUnitCancel(View view) {
        calcState.unitCode = 0;
        finish();
    }

    /**
     * finish only schedules the activity to close, so the rest of this method still runs.
     * numFormat becomes 1, 2 or 3 from the screen name and stays as it was for any other name.
     * Both values are stored as decimal strings, for example numFormat 2 as "2", and apply writes
     * them in the background.
     */
    public void saveNumberFormat() {
        finish();
        // Pick the number format from the screen this view was opened for
        if (lastResult.equalsIgnoreCase("FixFrmt")) {calcState.numFormat = 1;}
        else if (lastResult.equalsIgnoreCase("SciFrmt")) { calcState.numFormat = 2;}
        else if (lastResult.equalsIgnoreCase("EngFrmt")) {calcState.numFormat = 3;}
        //save format to shared preferences
        SharedPreferences.Editor prefsEditor =  prefs.edit();
        prefsEditor.putString("prefs_NumFormat", Integer.toString(calcState.numFormat));
        prefsEditor.putString("prefs_Decimals", Integer.toString(calcState.decimals));
        try {
            prefsEditor.apply();
        } catch (Exception ex) { Log.e("Pref format save Error",ex.toString()); }

        updateXDisplay("");
        refreshDisplays();
    }

    /**
     * Builds the decimals picker from the views digits00 to digits13, which need consecutive ids
     * for the loop to reach each one. The title takes the first three letters of the screen name,
     * so "SciFrmt" gives "Sci" before the select text. The border marks the current count only
     * when numFormat is not 0, and decimals must then lie in 0 to 13 to name an existing view.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showDigitsPicker () {

        setContentView(R.layout.digits);

        // Prepare Cancel button and title
        Button ucButton = findViewById(R.id.digitsCancel);
        ucButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        TextView unitTitle = findViewById(R.id.digits);
        unitTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        unitTitle.setText(lastResult.substring(0,3) + " " +
                getResources().getString(R.string.SelDigits));

        // Go through all views and prepare them for use (fonts & listeners)
        for (int i=R.id.digits00; i<=R.id.digits13; i++){
            TextView tv = findViewById(i);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
            tv.setOnTouchListener(digitTouchListener);
            tv.setVisibility(View.VISIBLE);
        }

        // register where we are and high light it
        // (the view of each decimal count has the id digits00 + decimals)
        if (calcState.numFormat != 0) {
            findViewById(R.id.digits00+calcState.decimals).setBackgroundResource(R.drawable.borderblue);
        }

    }

    /**
     * Integer division maps codes 1000 to 1029 to category 0 and 1030 to 1059 to category 1, so
     * unitCode 1035 loads the array one past UnitCat0. This needs the category arrays to have
     * consecutive resource ids. Entry 0 of the array is the title, and entries 1 onward label the
     * views from unit01.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showUnitPicker () {

        setContentView(R.layout.funit);
        int unitCat = (calcState.unitCode-1000)/30;
        // unit category arrays follow each other from UnitCat0
        String[] units = getResources().getStringArray(unitCat+R.array.UnitCat0);

        // Prepare Cancel button and title
        Button ucButton = findViewById(R.id.fUnitCancel);
        ucButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        TextView unitTitle = findViewById(R.id.unitTitle);
        unitTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        unitTitle.setText(units[0]);

        // Go through all views and prepare them for use (fonts & listeners)
        // (unit view ids are counted from unit01 - 1, matching the array index)
        for (int i=R.id.unit01; i<units.length+R.id.unit01-1; i++){
            // The loop runs units.length - 1 times. For example, an array of 5 entries fills
            // unit01 to unit04 with entries 1 to 4, and views past that are not touched.
            TextView tv = findViewById(i);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
            tv.setOnTouchListener(unitTouchListener);
            tv.setVisibility(View.VISIBLE);
            tv.setText(units[i-R.id.unit01+1]);
        }
    }

    /**
     * Moves the blue border from the view of the stored decimal count to the tapped one, then
     * stores the new count. The animation built below runs on the same view, and its end calls
     * saveNumberFormat, so the format is saved and the screen closed only once that animation
     * finishes.
     */
    public void onClickDig(View digView) {
        final int butId = digView.getId();
        //set text views
        findViewById(R.id.digits00+calcState.decimals).setBackgroundResource(drawableIds[660]);
        digView.setBackgroundResource(R.drawable.borderblue);
        // The tapped view's id offset is the decimal count. For example digits04 gives 4.
        calcState.decimals = butId-R.id.digits00;
        animateButton(butId);
        AnimationSet animS = new AnimationSet(false);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration((int) (calcState.animationScale * 300 * 0.5));
        scaleAnim.setRepeatCount(1);
        scaleAnim.setRepeatMode(Animation.REVERSE);
        animS.addAnimation(scaleAnim);
        animS.setInterpolator(new OvershootInterpolator(1.5f));

        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                saveNumberFormat();
            }});
        digView.startAnimation(animS);
    }

    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener digitTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    findViewById(R.id.digits00+calcState.decimals).setBackgroundResource(drawableIds[660]);
                    v.setBackgroundResource(R.drawable.borderblue);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundResource(drawableIds[660]);
                    return false;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundResource(drawableIds[660]);
                    findViewById(R.id.digits00+calcState.decimals).setBackgroundResource(R.drawable.borderblue);
                    break;
            }
            return true;
        }
    };


    /**
     * Marks the tapped unit and plays the squash. The category and unit are combined into unitCode
     * only in onAnimationEnd, after finish has been called.
     */
    public void onClickUnit(final View view) {
        final int butId = view.getId();

        //set text views
        view.setBackgroundResource(drawableIds[660]);
        view.setBackgroundResource(R.drawable.borderblue);
        animateButton(butId);

        //set animation for this button
        AnimationSet animS = new AnimationSet(false);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration((int) (calcState.animationScale * 300 * 0.5));
        scaleAnim.setRepeatCount(1);
        scaleAnim.setRepeatMode(Animation.REVERSE);
        animS.addAnimation(scaleAnim);
        animS.setInterpolator(new OvershootInterpolator(1.5f));

        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // finish only schedules closing, so the assignment below still runs. For example,
                // with unitCode 1035 and a tap on unit03, 1000 + 35 / 30 * 30 gives 1030, and
                // adding 2 + 1 gives 1033.
                finish();
                // The offset is the same index the setup loop used to pick this view's label from
                // units, so unitCode ends as the category base plus the chosen unit, also after a
                // second tap.
                calcState.unitCode = 1000 + (calcState.unitCode - 1000) / 30 * 30 + butId-R.id.unit01+1; // Save the unit id to the return variable
            }
        });

        view.startAnimation(animS);
    }

    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener unitTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.drawable.borderblue);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundResource(drawableIds[660]);
                    return false;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundResource(drawableIds[660]);
                    break;
            }
            return true;
        }
    };

    /**
     * hT and hTxt are string resource ids for the title and the body. The body is sized at three
     * quarters of buttonTextSize, so 20 becomes 15.
     */
    public void showHelp(int hT, int hTxt){
        setContentView(R.layout.help);
        // Go through all views and prepare them for use (fonts & listeners)
        Button hDone = findViewById(R.id.HelpDone);
        hDone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        TextView hTitle = findViewById(R.id.HelpTitle);
        hTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, disMemTextSize);
        hTitle.setText(getResources().getString(hT));
        TextView Helptext = findViewById(R.id.Helptext);
        Helptext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize*0.75f);
        Helptext.setText(getResources().getString(hTxt));
    }

    public void showWhatsNew(){
        setContentView(R.layout.whatsnew);
        Button wnDone = findViewById(R.id.WhatsNewDone);
        wnDone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
    }

    /**
     * Sets unitCode to 0 before the default back handling closes the activity, matching
     * fUnitCancel.
     */
    @Override
    public void onBackPressed() {
        calcState.unitCode = 0;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // No layout is set here; onResume picks one from the stored screen name.
        super.onCreate(bundle);
        // The screen to show is passed by the caller
        lastResult = getIntent().getStringExtra("Screen");
    }

    /**
     * onStart, onSaveInstanceState, onStop and onDestroy only pass on to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // setContentView runs on every resume, so the chosen screen is rebuilt from scratch and a
        // picker reflects calcState as it is then. A name that matches no case leaves no layout
        // set. The welcome text is the free one when the package name contains "free".
        super.onResume();
        switch (lastResult) {
            case "About":           showAbout();                                                                       break;
            case "FixFrmt":         showDigitsPicker();                                                                     break;
            case "SciFrmt":         showDigitsPicker();                                                                     break;
            case "EngFrmt":         showDigitsPicker();                                                                     break;
            case "FUnit":           showUnitPicker();                                                                       break;
            case "WhatsNew":        showWhatsNew();                                                                    break;
            case "Welcome" :        showHelp(R.string.WelcomeTitle,
                    getPackageName().contains("free")?R.string.WelcomeFreeText:R.string.WelcomeProText);               break;
            case "HelpInt" :        showHelp(R.string.IntHelpTitle,R.string.IntHelpText);                              break;
            case "HelpIRR" :        showHelp(R.string.IRRHelpTitle,R.string.IRRHelpText);                             break;
            case "HelpCurr" :       showHelp(R.string.CurrHelpTitle,R.string.CurrHelpText);                            break;
            case "HelpMem"  :       showHelp(R.string.MemHelpTitle,R.string.MemHelpText);                              break;
            case "HelpTVM"  :       showHelp(R.string.TVMHelpTitle,R.string.TVMHelpText);                              break;
            case "HelpBrPt"  :      showHelp(R.string.BrPtHelpTitle,R.string.BrPtHelpText);                            break;
            case "HelpFunDef"  :    showHelp(R.string.FunDefHelpTitle,R.string.FunDefHelpText);                        break;
            case "HelpColors"  :    showHelp(R.string.ColorHelpTitle,R.string.ColorHelpText);                          break;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returning false keeps the options menu from showing on this screen. menuState is still set
     * to 25496 each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        calcState.menuState = 25496;
        return false;
    }



}
