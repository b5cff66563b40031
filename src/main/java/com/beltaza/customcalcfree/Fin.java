/*
 * Runs five finance worksheets inside one activity: time value of money, a cash-flow table with
 * NPV and IRR, bond pricing, rate conversion and break-even. Each worksheet is drawn by its
 * open…Screen method with setContentView, and onResume picks which one from lastResult. All
 * worksheet values live in static fields shared by every screen, so recomputeBond saves and
 * restores the TVM fields it borrows, and computeIrr restores rate. Values are edited in the Mini
 * and DateSel activities, and onActivityResult dispatches on the request code to refresh the
 * matching screen; the cash-flow rows come from a FinanceHelper database and are redrawn by
 * refreshDataTable. Rates move between annual and per-period form through annualRateFromPeriod and
 * periodRateFromAnnual, whose formula follows calcState.interestType, and solveRate brackets and
 * bisects to find the TVM rate, the IRR and the bond yield.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import unnamed.FinanceHelper;
import unnamed.KeyEntry;

// Finance module activity (TVM / IRR / Bond / Rate / Break-even).

public class Fin extends Main
    {

    // Time-value-of-money state
    public static double rate;
    /**
     * Annual rate as a fraction, shown ×100 with "%", so 0.06 is 6%. It is the reference value:
     * rate is derived from it by periodRateFromAnnual over periodsPerYear, and it is nominal or
     * effective according to calcState.interestType.
     */
    public static double annualRate;
    /**
     * pv, fv and payAmt use a cash-flow sign rule in which money in and money out have opposite
     * signs. For example, rate 0.01, 12 end-mode periods, pv 1000 and payAmt 0 make
     * computeFutureValue give fv ≈ −1126.83.
     */
    public static double pv;
    public static double fv;
    public static double payAmt;
    /**
     * This is a count of payment periods, not years. refreshTvmView shows numPeriods /
     * periodsPerYear, so 24 periods at 12 per year display as 2.
     */
    public static double numPeriods;
    /**
     * Payments per year. It converts per-period rates to annual rates and back, and periods to
     * years and back; TVMReset and pressRateReset set it to 12.
     */
    public static double periodsPerYear;

    // IRR results
    public static double irrIRR;
    /**
     * Net present value of the cash-flow rows at the per-period rate in rate, set by
     * refreshIrrScreen. irrIRR on the line above holds the per-period internal rate found by
     * computeIrr.
     */
    public static double irrNPV;

    /**
     * Day count used as the periods per year of the daily rate on the Rate screen: 360, 365, or
     * the actual days of the current year from daysInBasisYear.
     */
    public static int daysPerYear;

    // Break-even state
    public static double fc;
    /**
     * The break-even fields obey profit = (price − vc) × units − fc. refreshBreakEvenView solves
     * that equation for whichever field is selected.
     */
    public static double vc;
    public static double price;
    public static double profit;
    public static double units;

    // Bond calculator state
    public static double coupon;
    /**
     * Face amount repaid at maturity; the saved value defaults to 100 and pressBondClr resets it
     * to 100. Coupons are the coupon rate times this value, and the par percentage divides
     * bondPrice by it.
     */
    public static double redemptionValue;
    /**
     * Annual yield as a fraction. recomputeBond converts it to a period yield, or writes it back
     * when solving for the yield.
     */
    public static double ytm;
    /**
     * Price excluding accrued interest. The full price paid is bondPrice + accrInt, which
     * recomputeBond feeds in as pv.
     */
    public static double bondPrice;
    public static double accrInt;
    /**
     * Dates are held as numbers made by Main.calendarToValue and turned back into Calendars by
     * toCalendar. 0 means unset: updateBondViews replaces a 0 settlement with today and a 0
     * maturity with the settlement date.
     */
    public static double settlementDate;
    public static double maturityDate;

    // Bond day-count / term selectors
    public static int bDays;
    /**
     * Position of the coupon-frequency spinner, used as an index into termsPerYear {1, 2, 4, 6,
     * 12} and by the switch in computePeriodCount, so 0 to 4 are the valid values. bDays above is
     * the day-count spinner position; countPeriodsByDate uses 30/360 when it is 1 and actual days
     * otherwise.
     */
    public static int bTerm;

    /**
     * Written by countPeriodsByDate as a side effect: the days from settlement to the next coupon
     * date, in the chosen day count.
     */
    public static int daysInPeriod;

    /**
     * Set by recomputeBond. daysAccrued holds the days from settlement to the next coupon, and
     * bondDaysInA the days of the whole coupon period around settlement, so their ratio is the
     * fraction of a period to discount over.
     */
    public static double daysAccrued;
    public static double bondDaysInA;

    // Set when recomputeBond solves the yield from the price
    public static boolean solveForYield;

    // SQLite-backed cash-flow table
    public static FinanceHelper IRRDB;

    /**
     * Rows loaded from IRRDB, one list per cash flow: column 0 is the database id and column 1 the
     * amount as text. A row's position in the list is also the period number that computeNpv
     * discounts it by.
     */
    public static ArrayList<ArrayList<Object>> IRRRows;

    /**
     * Position tag of the highlighted row-number cell, or null when no row is highlighted.
     */
    public static String selectedRowTag;

    // Currently selected buttons on the TVM, Rate and Break-even screens
    public static int selectedTvmButtonId = R.id.TVM07PMT;
    /**
     * With these defaults PMT is the TVM unknown, the yearly generator is the Rate screen's
     * reference, and price is the break-even unknown, so each screen computes a value when first
     * opened.
     */
    public static int selectedRateButtonId = R.id.Rate01_1;
    public static int selectedBreakEvenButtonId = R.id.BrPtPrice;

    public static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The cell being edited, as [row position, column], with column 1 for the amount.
     * valueListener fills it, and onActivityResult request 12 writes the edited value back to that
     * row.
     */
    public static int[] currentCell = {0, 0};

    /**
     * TableLayout of the IRR screen, found in openIrrScreen; rowListener searches it by tag and
     * refreshDataTable rebuilds it.
     */
    public TableLayout dataTable;

    /**
     * Switches the bond screen between nominal and effective yield. In a free build the effective
     * choice is refused and the button for the current interestType is checked again, which fires
     * this listener a second time with that id.
     */
    public RadioGroup.OnCheckedChangeListener bondRCListener = new RadioGroup.OnCheckedChangeListener ()
    {
    @Override
    public void onCheckedChanged (RadioGroup group, int checkedId)
        {
        if (checkedId == R.id.Bond22Effe)
            {
            // Effective rates are a paid feature. They are blocked only when calcState.pro is off
            // and the package name contains "free".
            if ((!calcState.pro) && (getPackageName ().contains ("free")))
                {
                showUpgradeDialog ();
                // The nominal and effective buttons are found by adding interestType (0 or 1) to
                // the nominal button's id.
                group.check (calcState.interestType + R.id.Bond21Nom);
                }
            else
                {
                calcState.interestType = 1;
                // rate follows the new interest type for the TVM screens; the bond itself converts
                // ytm again in recomputeBond.
                rate = periodRateFromAnnual (annualRate, periodsPerYear);
                }
            }
        else if (checkedId == R.id.Bond21Nom)
            {
            calcState.interestType = 0;
            rate = periodRateFromAnnual (annualRate, periodsPerYear);
            }

        // Reprices the bond, so an unchanged ytm gives a different period yield and price once its
        // meaning changes.
        updateBondViews ();
        }
    };

    /**
     * Nominal/effective choice on the IRR screen. It relabels the IRR and rate captions and
     * recomputes, because the per-period IRR is annualised with the chosen formula.
     */
    public RadioGroup.OnCheckedChangeListener irrRCListener = new RadioGroup.OnCheckedChangeListener ()
    {
    @Override
    public void onCheckedChanged (RadioGroup group, int checkedId)
        {
        // Text size is set again on every change because the captions below are rewritten.
        TextView irrText = findViewById (R.id.IRRirr);
        irrText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);

        TextView rateText = findViewById (R.id.IRRrate);
        rateText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);

        if (checkedId == R.id.IRREffe)
            {
            if ((!calcState.pro) && (getPackageName ().contains ("free")))
                {
                showUpgradeDialog ();
                group.check (calcState.interestType + R.id.IRRNom);
                }
            else
                {
                calcState.interestType = 1;
                rate = periodRateFromAnnual (annualRate, periodsPerYear);
                irrText.setText (R.string.IRREffe);
                rateText.setText (R.string.IRRiYrEffec);
                }
            }
        else if (checkedId == R.id.IRRNom)
            {
            calcState.interestType = 0;
            rate = periodRateFromAnnual (annualRate, periodsPerYear);
            irrText.setText (R.string.IRRNom);
            rateText.setText (R.string.IRRiYrNom);
            }

        // Recomputes NPV and IRR and redraws the values under the new interest type.
        refreshIrrScreen ();
        }
    };

    /**
     * Shared by the three TVM radio groups, and checkedId tells which group changed. paymentTiming
     * 0 means payments at the start of each period and 1 at the end; compounding 1 is compound and
     * 0 simple; interestType 1 is effective and 0 nominal.
     */
    public RadioGroup.OnCheckedChangeListener tvmRCListener = new RadioGroup.OnCheckedChangeListener ()
    {
    @Override
    public void onCheckedChanged (RadioGroup group, int checkedId)
        {
        if (checkedId == R.id.TVM15RadioBeg)
            {
            // Beginning-of-period payments are allowed only in the paid tier. Otherwise the button
            // for the current timing is checked again, found by offset from the begin button's id.
            if ((calcState.pro) || (!getPackageName ().contains ("free")))
                {
                calcState.paymentTiming = 0;
                }
            else
                {
                showUpgradeDialog ();
                group.check (calcState.paymentTiming + R.id.TVM15RadioBeg);
                }
            }
        else if (checkedId == R.id.TVM16RadioEnd)
            {
            calcState.paymentTiming = 1;
            }
        else if (checkedId == R.id.TVM24RadioComp)
            {
            calcState.compounding = 1;
            }
        else if (checkedId == R.id.TVM20RadioEffe)
            {
            if ((!calcState.pro) && (getPackageName ().contains ("free")))
                {
                showUpgradeDialog ();
                group.check (calcState.interestType + R.id.TVM19RadioNom);
                }
            else
                {
                calcState.interestType = 1;
                // periodRateFromAnnual reads interestType, so interestType must be set first for
                // rate to use the new formula.
                rate = periodRateFromAnnual (annualRate, periodsPerYear);

                Button tvmiYr = findViewById (R.id.TVM05iYr);
                tvmiYr.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
                tvmiYr.setText (R.string.Rate1Effe);
                }
            }
        else if (checkedId == R.id.TVM19RadioNom)
            {
            calcState.interestType = 0;
            rate = periodRateFromAnnual (annualRate, periodsPerYear);

            Button tvmiYr = findViewById (R.id.TVM05iYr);
            tvmiYr.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            tvmiYr.setText (R.string.Rate0Nom);
            }
        else if (checkedId == R.id.TVM23RadioSimp)
            {
            calcState.compounding = 0;
            }

        // Any option change recomputes the currently selected unknown with the new settings.
        refreshTvmView ();
        }
    };

    /**
     * Handles both the nominal/effective group and the day-count group of the Rate screen. The
     * period rate of the selected generator is held fixed while the annual rate is recomputed
     * under the new settings, so the generator's own value stays the same and the other values
     * change.
     */
    public RadioGroup.OnCheckedChangeListener rateRCListener = new RadioGroup.OnCheckedChangeListener ()
    {
    @Override
    public void onCheckedChanged (RadioGroup group, int checkedId)
        {
        int pPerYear; // periods per year of the selected generator button

        // Maps the selected generator button to its periods per year. The daily button uses the
        // day count in force before this change.
        if (selectedRateButtonId == R.id.Rate01_1) {pPerYear = 1;}
        else if (selectedRateButtonId == R.id.Rate03_2) {pPerYear = 2;}
        else if (selectedRateButtonId == R.id.Rate05_4) {pPerYear = 4;}
        else if (selectedRateButtonId == R.id.Rate07_6) {pPerYear = 6;}
        else if (selectedRateButtonId == R.id.Rate09_12) {pPerYear = 12;}
        else if (selectedRateButtonId == R.id.Rate11_d) {pPerYear = daysPerYear;}
        else {pPerYear = 0;}

        // Taken before interestType or daysPerYear change, so it is the old period rate. Example:
        // with the monthly generator, nominal, annualRate 0.12 gives prate 0.01; switching to
        // effective then gives annualRate = 1.01^12 − 1 ≈ 0.126825.
        double prate = periodRateFromAnnual (annualRate, pPerYear);

        if (checkedId == R.id.Rate16_Effe)
            {
            if ((!calcState.pro) && (getPackageName ().contains ("free")))
                {
                showUpgradeDialog ();
                group.check (calcState.interestType + R.id.Rate15_Nom);
                }
            else
                {
                calcState.interestType = 1;
                }
            }
        else if (checkedId == R.id.Rate15_Nom)
            {
            calcState.interestType = 0;
            }
        else if (checkedId == R.id.Rate19_360)
            {
            if ((calcState.pro) || (!getPackageName ().contains ("free")))
                {
                daysPerYear = 360;
                }
            else
                {
                showUpgradeDialog ();
                group.check (R.id.Rate20_365);
                // A free build falls back to the 365-day count.
                daysPerYear = 365;
                }
            }
        else if (checkedId == R.id.Rate20_365)
            {
            daysPerYear = 365;
            }
        else if (checkedId == R.id.Rate21_Act)
            {
            if ((!calcState.pro) && (getPackageName ().contains ("free")))
                {
                showUpgradeDialog ();
                group.check (R.id.Rate20_365);
                // checkedId is reset so that the index computed below is that of the 365-day
                // button, 1, which daysInBasisYear maps to 365.
                checkedId = R.id.Rate20_365;
                }

            // Subtracting the 360-day button's id turns the checked button into the basis index for
            // daysInBasisYear. This relies on the day-count buttons keeping consecutive ids in
            // basis order.
            daysPerYear = daysInBasisYear (checkedId - R.id.Rate19_360);
            }

        // The daily generator follows the newly chosen day count
        int newPerYear = (selectedRateButtonId == R.id.Rate11_d) ? daysPerYear : pPerYear;

        // The annual rate is the common reference between the different period bases
        annualRate = annualRateFromPeriod (prate, newPerYear);
        // Keeps the TVM period rate consistent with the new annual rate.
        rate = periodRateFromAnnual (annualRate, periodsPerYear);

        // Redraws every generator value from the new annualRate.
        refreshRateView ();
        }
    };

    /**
     * Row-number cell click. The tag is the row's position in IRRRows as text, and the database id
     * is in column 0 of that row. The previous highlight is cleared first, so selectedRowTag must
     * be null whenever the table has been rebuilt.
     */
    public View.OnClickListener rowListener = new View.OnClickListener ()
    {
    @Override
    public void onClick (View v)
        {
        // Highlight row, prompt for delete
        if (selectedRowTag != null)
            {
            // Unhighlights both cells of the previous row. The amount cell's tag is the row tag
            // with "X" in front.
            dataTable.findViewWithTag (selectedRowTag).setBackgroundColor (Color.WHITE);
            dataTable.findViewWithTag ("X" + selectedRowTag).setBackgroundColor (Color.WHITE);
            }

        selectedRowTag = ( String ) v.getTag ();
        // The position is shown in the confirmation message and used to find the row in IRRRows.
        int position = Integer.parseInt (selectedRowTag);
        v.setBackgroundColor (0xFF33B5E5);
        dataTable.findViewWithTag ("X" + selectedRowTag).setBackgroundColor (0xFF33B5E5);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (Fin.this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.ConfDel)
                .setMessage (Fin.this.getResources ().getString (R.string.ConfDelRow) + position)
                .setCancelable (true)
                .setPositiveButton (R.string.Delete,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            try
                                {
                                // Deletes by the database id in column 0, not by position, because
                                // positions are renumbered on every rebuild.
                                IRRDB.deleteRow (Long.parseLong (IRRRows.get (Integer.parseInt (selectedRowTag)).get (0).toString ()));
                                }
                            catch (Exception e)
                                {
                                // The message reads the row from IRRRows again, which still holds
                                // it because the table has not yet been rebuilt.
                                showMessage (getBaseContext (), "Delete Row" + IRRRows.get (Integer.parseInt (selectedRowTag)).get (0).toString () + " Error", Toast.LENGTH_LONG);
                                }

                            dialog.cancel ();
                            // Rebuilding renumbers the rows and resets selectedRowTag.
                            refreshDataTable ();
                            // NPV and IRR change because every later row moves one period earlier.
                            refreshIrrScreen ();
                            }
                        }

                )
                .setNegativeButton (R.string.Cancel, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();

                    // Cancelling removes the highlight but leaves selectedRowTag set; the next row
                    // click just clears the same cells again.
                    if (selectedRowTag != null)
                        {
                        dataTable.findViewWithTag (selectedRowTag).setBackgroundColor (Color.WHITE);
                        dataTable.findViewWithTag ("X" + selectedRowTag).setBackgroundColor (Color.WHITE);
                        }
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }
    };

    /**
     * Amount-cell click: records the cell, loads its value into register 0 and opens Mini for
     * editing. The edited value comes back through onActivityResult with request 12.
     */
    public View.OnClickListener valueListener = new View.OnClickListener ()
    {
    @Override
    public void onClick (View v)
        {
        // Highlight cell, prompt for new value
        v.setBackgroundColor (0xFF33B5E5);
        prepareConstant ();

        String tag = ( String ) v.getTag ();
        // The tag is "X" followed by the position, so the text after the first character is the
        // row index.
        currentCell[0] = Integer.parseInt (tag.substring (1));

        if (tag.indexOf ("X") == 0) {currentCell[1] = 1;} // value cell pressed

        // Amounts are stored as text, so the value is parsed from the row's string form.
        String value = IRRRows.get (currentCell[0]).get (currentCell[1]).toString ();

        // Seeds register 0 with the current amount and clears its auxiliary value before Mini
        // starts.
        calcState.stack[0].value = parseNumber (value);
        calcState.stack[0].auxValue = 0.0;

        Intent i = new Intent (Fin.this, Mini.class);
        i.putExtra ("variable", 101); // Row value is launched with id = 101

        // Request 12 is handled in onActivityResult, which writes register 0 back into
        // currentCell's row.
        startActivityForResult (i, 12);
        }
    };

    /**
     * Upgrade prompt for the finance options. It logs a select_item event; on OK it logs a second
     * event and opens the paid app's listing with an ACTION_VIEW intent. The dialog is not
     * cancelable, so one of the two buttons must be pressed.
     */
    private void showUpgradeDialog ()
        {
        // Display upgrade dialog for extended features

        Bundle params = new Bundle ();
        params.putString ("view_promotion", "FinancePkg");
        Main.analytics.logEvent ("select_item", params);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.IABFinTitle)
                .setMessage (R.string.IABFinMsg)
                .setCancelable (false)
                .setPositiveButton (R.string.OK,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            dialog.cancel ();

                            Bundle params = new Bundle ();
                            params.putString ("begin_checkout", "FinancePkg");
                            Main.analytics.logEvent ("select_item", params);

                            startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=com.beltaza.customcalc&referrer=utm_source%3Dapp%26utm_medium%3DSupport")));
                            }
                        }

                )
                .setNegativeButton (R.string.Cancel, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }

    /**
     * Future value from pv, payAmt, numPeriods and rate. It is static so that computeRate's solver
     * callback can call it, and it reads only static fields. tp scales each payment by 1 + rate in
     * begin mode. Example, end mode: rate 0.01, numPeriods 12, pv 1000 and payAmt 0 give 0 −
     * 1.126825 × 1000 ≈ −1126.83.
     */
    public static double computeFutureValue ()
        {
        double tp = (calcState.paymentTiming == 0) ? (rate + 1.0) : 1.0;
        // With rate 0 the compound formula would divide by zero, so the plain sum −(payAmt ×
        // numPeriods) − pv is used instead. Example: pv 1000, payAmt −100 and 12 periods give 1200
        // − 1000 = 200.
        double result;

        /* Handle zero rate condition */
        if (rate == 0.0) {result = -(payAmt * numPeriods) - pv;}
        else if (calcState.compounding == 1)
            {
            // Compound case: the payments form a geometric annuity, payAmt × tp / rate, and pv
            // plus that annuity grows by (1 + rate)^n.
            result = payAmt * tp / rate - Math.pow (rate + 1.0, numPeriods) * (pv + payAmt * tp / rate);
            }
        else
            { // Simple Interest
            // Simple interest grows pv linearly by (1 + rate × n) and adds the payments without
            // any interest on them.
            result = -((rate * numPeriods + 1.0) * pv + payAmt * numPeriods);
            }

        return result;
        }

    /**
     * Flattens the view vertically to nothing and back as a visual cue. Each half lasts
     * calcState.animationScale × 150 ms and plays once more in reverse, so a scale of 1 gives
     * about 300 ms in total; the overshoot interpolator makes it bounce past the ends.
     */
    public void pulseView (int viewID)
        {
        // Bounce: scale Y 1 to 0 and back to acknowledge the new value
        AnimationSet as = new AnimationSet (false);
        ScaleAnimation wa = new ScaleAnimation (1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        double duration = calcState.animationScale * 300;
        wa.setDuration ((int) (duration * 0.5));
        wa.setRepeatCount (1);
        wa.setRepeatMode (Animation.REVERSE);
        as.addAnimation (wa);
        as.setInterpolator (new OvershootInterpolator (1.5f));
        findViewById (viewID).startAnimation (as);
        }

    /**
     * Delegates to countPeriodsByDate, which also sets daysInPeriod and changes the maturity
     * Calendar passed in.
     */
    public final int countPeriodsBetween (Calendar c1, Calendar c2)
        {
        return countPeriodsByDate (c1, c2);
        }

    /**
     * Whole coupon periods from settlement to maturity, built from full years ib and leftover
     * months ic, with any part period dropped; recomputeBond adds the coupon of the part period
     * separately. Example: settlement in month 5 of year Y, maturity in month 9 of year Y + 5,
     * semi-annual: ib = 5, ic = 4, result 2 × 5 + 4 / 6 = 10. It changes dateN with roll.
     */
    public final double computePeriodCount (Calendar dateN0, Calendar dateN)
        {
        // Count the whole coupon periods between settlement and maturity

        if (dateN.before (dateN0)) {dateN.roll (Calendar.MONTH, -1);}

        int mm;

        // A maturity month earlier than the settlement month borrows a year: mm = 12 and the
        // maturity year is rolled back one, so ic stays between 0 and 11. Example: settlement
        // month 9 and maturity month 3 give ic = 12 + 3 − 9 = 6.
        if (dateN.get (Calendar.MONTH) < dateN0.get (Calendar.MONTH))
            {
            // Back up year
            dateN.roll (Calendar.YEAR, -1);
            mm = 12;
            }
        else
            {
            mm = 0;
            }

        int ic = mm + dateN.get (Calendar.MONTH) - dateN0.get (Calendar.MONTH);

        // A maturity year still before the settlement year means maturity precedes settlement. An
        // error dialog is shown and 0 periods are returned, and recomputeBond carries on with that
        // count.
        if (dateN.get (Calendar.YEAR) < dateN0.get (Calendar.YEAR))
            {
            new AlertDialog.Builder (this)
                    .setTitle (R.string.Error)
                    .setMessage (R.string.BondError)
                    .setNeutralButton (R.string.Done, null)
                    .show ();

            return 0.0;
            }

        int ib = dateN.get (Calendar.YEAR) - dateN0.get (Calendar.YEAR);
        double result;

        // Integer division drops months short of a full coupon term; the annual case ignores ic
        // entirely.
        switch (bTerm)
            {
            case 0: // Annual
                result = ib;
                break;

            case 1: // Semi-annual
                result = 2 * ib + (ic / 6);
                break;

            case 2: // Quarterly
                result = 4 * ib + (ic / 3);
                break;

            case 3: // Bi-monthly
                result = 6 * ib + (ic / 2);
                break;

            case 4: // Monthly
                result = 12 * ib + ic;
                break;

            default:
                result = 0.0;
                break;
            }

        return result;
        }

    /**
     * Plain alert with one OK button; showError uses it.
     */
    @Override
    public void showMessage (String message)
        {
        AlertDialog.Builder adb = new AlertDialog.Builder (this);

        adb.setMessage (message);
        adb.setNeutralButton (R.string.OK, null);
        adb.create ().show ();
        }

    /**
     * Joins the hexadecimal hash codes of Main.deviceId, the package name and key. labelMatches
     * compares a stored hash with this string, ignoring case.
     */
    @Override
    public String buildHashKey (String key)
        {
        return Integer.toHexString (Main.deviceId.hashCode ()) + Integer.toHexString (getApplicationContext ().getPackageName ().hashCode ()) + Integer.toHexString (key.hashCode ());
        }

    /**
     * Prices the bond, or solves its yield when solveForYield is set, by reusing the shared TVM
     * fields and computePv. Those fields and the compounding and timing modes are saved first and
     * restored at the end, so any early return added here would leave the TVM screen's values
     * overwritten.
     * Coupons are negative period payments of coupon rate × redemptionValue. Redemption is a final
     * cash flow of −redemptionValue. pv is the full price, bondPrice + accrInt.
     */
    public final void recomputeBond ()
        {
        // Solve the bond as a TVM problem over coupon periods, then restore TVM state

        int[] termsPerYear = {1, 2, 4, 6, 12};

        // Snapshot of the TVM state that the bond calculation overwrites; it is restored at the
        // end.
        int compSave = calcState.compounding;
        int pmtSave = calcState.paymentTiming;
        double rateSave = rate;
        double fvSave = fv;
        double pvSave = pv;
        double nSave = numPeriods;
        double payAmtSave = payAmt;

        calcState.compounding = 1;
        calcState.paymentTiming = 1; // coupons are received at the end of each period
        // Period yield from the annual ytm under the current interest type. Example: ytm 0.06,
        // semi-annual, nominal gives 0.03.
        rate = periodRateFromAnnual (ytm, termsPerYear[bTerm]);
        double couponRate = periodRateFromAnnual (coupon, termsPerYear[bTerm]);
        // The coupon per period is negative, like a payment out. Example: coupon 0.06,
        // semi-annual, nominal, on 100 gives payAmt −3.
        payAmt = -(couponRate * redemptionValue);
        fv = -redemptionValue;
        pv = bondPrice + accrInt;
        // Each call converts the stored date again instead of sharing one Calendar, because both
        // counting methods change the maturity Calendar they are given.
        numPeriods = computePeriodCount (toCalendar (settlementDate), toCalendar (maturityDate));

        // Days from the last coupon on or before settlement. The same call sets daysInPeriod to
        // the days left until the next coupon. Example, 30/360 semi-annual: 60 days since the
        // coupon and 120 to go.
        int daysSinceCoupon = countPeriodsBetween (toCalendar (settlementDate), toCalendar (maturityDate));
        int periodDays = daysInPeriod;
        // Length of the whole coupon period: in the example 60 + 120 = 180 days.
        bondDaysInA = daysSinceCoupon + periodDays;
        daysAccrued = periodDays;

        // The solver uses the pv built above from the stored bondPrice and accrInt, and
        // computeResidual needs daysAccrued and bondDaysInA to be set already.
        if (solveForYield)
            {
            rate = solveYield ();
            // Annualised back with the same periods per year used for the conversion above.
            ytm = annualRateFromPeriod (rate, termsPerYear[bTerm]);
            }

        // Price at whole periods with end-of-period coupons. When the coupon rate equals the
        // yield, computePv returns redemptionValue: rate 0.03, payAmt −3 and fv −100 give (−100 +
        // 100) / 1.03^n + 100 = 100.
        double cashPrice = bondPrice = computePv ();

        if (daysSinceCoupon != 0)
            {
            // Remove the next coupon and discount back over the part period
            bondPrice = cashPrice - payAmt;
            // The line above adds the coupon due at the next date, since payAmt is negative. This
            // line discounts over the fraction daysAccrued / bondDaysInA of a period, 120 / 180 in
            // the example.
            bondPrice = bondPrice / Math.pow (rate + 1.0, daysAccrued / bondDaysInA);

            // Accrued interest is the coupon times the elapsed share of the period, 3 × 60 / 180 =
            // 1 in the example. It is then taken off to give the price without accrued interest.
            accrInt = -payAmt * daysSinceCoupon / bondDaysInA;
            bondPrice = bondPrice - accrInt;
            }
        else
            {
            // Settlement falls on a coupon date, so nothing has accrued and there is no part
            // period.
            accrInt = 0.0;
            }

        rate = rateSave;
        fv = fvSave;
        pv = pvSave;
        numPeriods = nSave;
        payAmt = payAmtSave;
        calcState.compounding = compSave;
        calcState.paymentTiming = pmtSave;
        }

    /**
     * Redraws the bond screen after any input change. It enforces the free-tier limits, fills in
     * default dates, reprices through recomputeBond and shows the results. In a free build a
     * non-default day count or coupon term is reset to 0 with an upgrade prompt, and the method
     * returns before any field is redrawn.
     */
    public final void updateBondViews ()
        {
        if ((!calcState.pro) && (getPackageName ().contains ("free")) && (bDays != 0))
            {
            bDays = 0;
            (( Spinner ) findViewById (R.id.Bond_DaySpinner)).setSelection (bDays);
            showUpgradeDialog ();

            return;
            }

        if ((!calcState.pro) && (getPackageName ().contains ("free")) && (bTerm != 0))
            {
            bTerm = 0;
            (( Spinner ) findViewById (R.id.Bond_TermSpinner)).setSelection (bTerm);
            showUpgradeDialog ();

            return;
            }

        TextView settlementTv = findViewById (R.id.Bond02SDate);
        settlementTv.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        // A 0 settlement means unset and becomes today's date. The value is kept, so pressBondDone
        // later saves it.
        if (settlementDate == 0.0) {settlementDate = Main.calendarToValue (Calendar.getInstance ());}
        settlementTv.setText (htmlToSpannable (formatDate (settlementDate)), TextView.BufferType.SPANNABLE);

        TextView maturityTv = findViewById (R.id.Bond04MDate);
        maturityTv.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        // Maturity defaults to settlement, so a fresh screen shows both dates equal.
        if (maturityDate == 0.0) {maturityDate = settlementDate;}
        maturityTv.setText (htmlToSpannable (formatDate (maturityDate)), TextView.BufferType.SPANNABLE);

        // Updates all the bond variables
        recomputeBond ();

        TextView nn = findViewById (R.id.Bond06Coup);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (coupon * 100.0) + "%"), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.Bond08Redem);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        // Money values share one suffix expression: 0 when calcState.suffixIndex is 0, otherwise
        // suffixIndex − 1 + 660. This is the same value applyTvmAction stores as displayFormat for
        // money keys.
        nn.setText (htmlToSpannable (formatDecimal (redemptionValue) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.Bond10Yield);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (ytm * 100.0) + "%"), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.Bond12Price);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (bondPrice) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.Bond14Par);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        // Price as a percentage of redemption: 98.5 on 100 shows 98.5%. A redemptionValue of 0
        // gives an infinite or NaN display.
        nn.setText (htmlToSpannable (formatDecimal (bondPrice / redemptionValue * 100.0) + "%"), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.Bond16Accr);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (accrInt)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.Bond18Total);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        // Total paid is bondPrice plus accrInt.
        nn.setText (htmlToSpannable (formatDecimal (bondPrice + accrInt) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);
        }

    /**
     * Zero when rate is the bond's period yield. The full price is carried forward over the part
     * period, if any, and then numPeriods periods, and compared with the coupon annuity and
     * redemption. On a coupon date there is no part period. rate = 0 divides by zero.
     */
    public final double computeResidual ()
        {
        // Cash flow residual of the bond at the current rate; zero at the solution
        double dif = (daysAccrued == bondDaysInA ? pv : pv * Math.pow (rate + 1.0, daysAccrued / bondDaysInA) + payAmt) * Math.pow (rate + 1.0, numPeriods) + fv;

        // The first term is the accumulated value of numPeriods coupons, positive because payAmt
        // is negative. dif is the carried-forward price less redemption, so the difference is zero
        // at the yield.
        return payAmt * (1.0 - Math.pow (rate + 1.0, numPeriods)) / rate - dif;
        }

    /**
     * Every month counts as 30 days and a year as 360. Day 31 is not capped, so the 31st of one
     * month and the 1st of the next give the same number. Differences of these numbers give 30/360
     * day counts; for example, day 10 of month 3 to day 10 of month 5 is 60.
     */
    public final int dateToDays360 (Calendar c1)
        {
        // Day number on a 360 day basis
        return c1.get (Calendar.YEAR) * 360 + (c1.get (Calendar.MONTH) + 1) * 30 + c1.get (Calendar.DATE);
        }

    /**
     * Finds the coupon dates around settlement. It sets the maturity Calendar to the year after
     * settlement, then steps it back one coupon term at a time until it is on or before
     * settlement. It returns the days from that previous coupon to settlement and stores the days
     * from settlement to the next coupon in daysInPeriod.
     */
    public final int countPeriodsByDate (Calendar dateN0, Calendar dateN)
        {
        // Step back from maturity one coupon term at a time until before settlement,
        // then count days since the previous coupon (30/360 or Actual)

        int[] termsPerYear = {1, 2, 4, 6, 12};
        // 1-based month of maturity, so a step back past January shows up as ic ≤ 0.
        int ic = dateN.get (Calendar.MONTH) + 1;
        // Starts one year past settlement, keeping maturity's month and day, so the loop starts
        // after settlement.
        dateN.set (Calendar.YEAR, dateN0.get (Calendar.YEAR) + 1);
        Calendar dateN1 = ( Calendar ) dateN.clone ();

        while (dateN0.before (dateN))
            {
            // dateN1 keeps the date from before this step, so when the loop ends it is the first
            // coupon after settlement.
            dateN1 = ( Calendar ) dateN.clone ();

            // Steps back 12 / termsPerYear months: 12, 6, 3, 2 or 1.
            ic -= 12 / termsPerYear[bTerm];

            // Going back past January moves to the previous year: month 3 minus 6 is −3, which
            // becomes 9 with the year rolled back.
            if (ic <= 0)
                {
                // wrap to previous year
                ic += 12;
                dateN.roll (Calendar.YEAR, -1);
                }

            dateN.set (Calendar.MONTH, ic - 1);
            }

        int start;
        int result;
        int nextCoupon;

        if (bDays == 1) // 30/360
            {
            // Example, semi-annual, maturity on day 10 of month 9 and settlement on day 10 of
            // month 5: the loop ends at month 3 with dateN1 at month 9, giving result (5 − 3) × 30
            // = 60 and daysInPeriod 120.
            start = dateToDays360 (dateN0);
            result = start - dateToDays360 (dateN);
            nextCoupon = dateToDays360 (dateN1);
            }
        else // Actual
            {
            // Actual days use toDayNumber, so both results are calendar-day differences.
            start = toDayNumber (dateN0);
            result = start - toDayNumber (dateN);
            nextCoupon = toDayNumber (dateN1);
            }

        daysInPeriod = nextCoupon - start;

        // 0 when settlement falls on a coupon date, which recomputeBond treats as having no
        // accrued interest.
        return result;
        }

    /**
     * Days in a year for a day-count index: 0 gives 360, 2 gives the actual days of the current
     * year, and any other value gives 365.
     */
    public int daysInBasisYear (int basisIndex)
        {
        int result = 365;

        if (basisIndex != 0)
            {
            if (basisIndex == 2) // actual no. of days in the current year
                {
                SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd", Locale.US);
                String year = Integer.toString (Calendar.getInstance ().get (Calendar.YEAR));
                Date start;
                Date end;

                try
                    {
                    start = sdf.parse (year + "-01-01");
                    end = sdf.parse (year + "-12-31");
                    }
                catch (ParseException e)
                    {
                    showMessage (this, "Date Parse Error", Toast.LENGTH_LONG);
                    Log.e ("Date Parse Error Jan-1", e.toString ());

                    // A parse failure falls back to 365.
                    return 365;
                    }

                // The millisecond gap between the first and last day, turned into whole days, plus
                // one to include the last day: 365, or 366 in a leap year.
                result = ( int ) (Math.abs (start.getTime () - end.getTime ()) / 1000L / 3600L / 24L + 1L);
                }
            }
        else
            {
            result = 360;
            }

        return result;
        }

    /**
     * Deletes every cash-flow row after confirmation, then rebuilds the table and recomputes NPV
     * and IRR.
     */
    public void IRRClr (View target)
        {
        // Clear IRR table

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.ConfDel)
                .setMessage (R.string.ConfDelAll)
                .setCancelable (true)
                .setPositiveButton (R.string.Delete,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            try
                                {
                                IRRDB.deleteAll ();
                                }
                            catch (Exception e)
                                {
                                showMessage (getBaseContext (), "Delete Table Error", Toast.LENGTH_LONG);
                                }

                            dialog.cancel ();
                            refreshDataTable ();
                            refreshIrrScreen ();
                            }
                        }

                )
                .setNegativeButton (R.string.Cancel, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }

    public void IRRDone (View target)
        {
        finish ();
        }

    /**
     * Logs the error and shows it through showMessage, prefixed with the localised Error string.
     */
    @Override
    public void showError (String errTxt)
        {
        Log.e ("CustomCalc", "**** CustomCalc Error: " + errTxt);
        showMessage (getResources ().getString (R.string.Error) + ": " + errTxt);
        }

    /**
     * Finds the rate at which calc.call() equals targ. calc must compute from the shared field
     * rate, which this method sets before each call; the answer is left in rate and returned, or
     * NaN after 100 passes. Evaluation starts at −0.1 and 0.15, and if either already meets the
     * target within isZero it is returned at once.
     */
    public double solveRate (double targ, Callable<Double> calc)
        {
        // Bracket the root between two rates, widening the bracket by doubling
        // and then bisecting; the result is left in rate

        double lastRate = -0.1;
        rate = -0.1;
        int pass = 1;
        double lastDiff;

        // A failed evaluation counts as a zero difference, which ends the search at the current
        // rate.
        try {lastDiff = calc.call () - targ;}
        catch (Exception e) {showMessage (this, "Error Evaluating Function", Toast.LENGTH_LONG); lastDiff = 0.0;}

        if (!isZero (lastDiff))
            {
            double prevRate = 0.15;
            rate = 0.15;
            double diff;

            try {diff = calc.call () - targ;}
            catch (Exception e) {showMessage (this, "Error Evaluating Function", Toast.LENGTH_LONG); diff = 0.0;}

            if (!isZero (diff))
                {
                double midDiff = diff;
                double highRate = 0.15;

                // Runs until the relative change between prevRate and lastRate is zero by isZero,
                // about 1e−12, or until 100 passes; pass also counts widening steps.
                for (; !isZero ((prevRate - lastRate) / lastRate) && pass < 100; pass++)
                    {
                    double newRate;

                    // The sign of lastDiff tells which side of the root lastRate is on. The two
                    // branches below mirror each other, so a root is found whether the function
                    // rises or falls with rate.
                    if (lastDiff < 0.0)
                        {
                        if (diff < 0.0)
                            {
                            // Root not trapped: widen both ends
                            lastRate *= 2.0;
                            // Both ends double, −0.1 → −0.2 → −0.4 and 0.15 → 0.3 → 0.6, until the
                            // differences at the two ends have opposite signs.
                            rate = lastRate;
                            try {lastDiff = calc.call () - targ;}
                            catch (Exception e) {showMessage (this, "Error Evaluating Function", Toast.LENGTH_LONG);}

                            highRate *= 2.0;
                            rate = highRate;
                            try {diff = calc.call () - targ;}
                            catch (Exception e) {showMessage (this, "Error Evaluating Function", Toast.LENGTH_LONG);}

                            continue;
                            }

                        // Bisects the bracket; the first midpoint of −0.1 and 0.15 is 0.025.
                        newRate = (lastRate + highRate) / 2.0;
                        rate = newRate;
                        try {midDiff = calc.call () - targ;}
                        catch (Exception e) {showMessage (this, "Error Evaluating Function", Toast.LENGTH_LONG);}

                        // A negative midpoint difference moves the low end up to newRate.
                        // Otherwise the high end moves down to newRate at the bottom of the loop.
                        if (midDiff < 0.0)
                            {
                            prevRate = lastRate;
                            lastRate = newRate;
                            lastDiff = midDiff;
                            continue;
                            }

                        prevRate = highRate;
                        diff = midDiff;
                        }
                    else
                        {
                        if (!(diff < 0.0))
                            {
                            // Root not trapped: widen both ends
                            lastRate *= 2.0;
                            rate = lastRate;
                            try
                                {
                                lastDiff = calc.call () - targ;
                                highRate *= 2.0;
                                rate = highRate;
                                diff = calc.call () - targ;
                                }
                            catch (Exception e) {showMessage (this, "Error Evaluating Function", Toast.LENGTH_LONG);}

                            continue;
                            }

                        newRate = (lastRate + highRate) / 2.0;
                        rate = newRate;
                        try {midDiff = calc.call () - targ;}
                        catch (Exception e) {showMessage (this, "Error Evaluating Function", Toast.LENGTH_LONG);}

                        if (!(midDiff < 0.0))
                            {
                            prevRate = lastRate;
                            lastRate = newRate;
                            lastDiff = midDiff;
                            continue;
                            }

                        prevRate = highRate;
                        diff = midDiff;
                        }

                    // Reached only when the midpoint replaces the high end.
                    highRate = newRate;
                    }
                }
            else
                {
                pass = 1;
                }
            }
        else
            {
            pass = 1;
            }

        if (pass >= 100) {rate = Double.NaN;}

        return rate;
        }

    /**
     * Writes the edited amount in column 1 of currentCell's row to the database by its id, then
     * rebuilds the table from the database.
     */
    public final void updateSelectedRow ()
        {
        // Save update to the database
        try
            {
            // Column 1 may hold a Double put there by onActivityResult, so it is saved as its
            // toString text, for example "1500.0".
            IRRDB.updateRow (Long.parseLong (IRRRows.get (currentCell[0]).get (0).toString ()), IRRRows.get (currentCell[0]).get (1).toString (), "0");

            refreshDataTable ();
            }
        catch (Exception e)
            {
            // The table is not rebuilt when the update fails.
            showMessage (this, "Update Row" + IRRRows.get (currentCell[0]).get (0).toString () + " Error", Toast.LENGTH_LONG);
            }
        }

    /**
     * Rebuilds every row from the database. The row-number cell is tagged with the position and
     * the amount cell with "X" + position. rowListener, valueListener and currentCell rely on these
     * tags matching IRRRows indexes.
     */
    public final void refreshDataTable ()
        {
        // Rebuild the cash flow table from the database

        selectedRowTag = null;

        // Removes the old rows one at a time from the front until the table is empty.
        while (dataTable.getChildCount () > 0)
            {
            dataTable.removeViewAt (0);
            }

        // Rows are reloaded so that positions match the database order after adds, edits and
        // deletes.
        IRRRows = IRRDB.getRows ();

        for (int i = 0; i < IRRRows.size (); i++)
            {
            TableRow tp = new TableRow (this);
            tp.setPadding (0, 1, 1, 1);
            // The grey row background shows through the 1-pixel padding and margins as grid lines
            // between the white cells.
            tp.setBackgroundColor (0xFFB2B2B2);

            TextView oneRowColOne = new TextView (this);
            // Zero width with weights 8 and 20 splits each row about 29% to the number and 71% to
            // the amount.
            TableRow.LayoutParams trlp = new TableRow.LayoutParams (0, ViewGroup.LayoutParams.MATCH_PARENT, 8.0f);
            trlp.setMargins (1, 0, 0, 0);
            oneRowColOne.setBackgroundColor (Color.WHITE);
            oneRowColOne.setLayoutParams (trlp);
            oneRowColOne.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
            oneRowColOne.setGravity (Gravity.CENTER);
            // The displayed number is the position, which is also the period exponent in
            // computeNpv, so row 0 is not discounted.
            oneRowColOne.setText (htmlToSpannable (String.valueOf (i)), TextView.BufferType.SPANNABLE);
            oneRowColOne.setTag (String.valueOf (i));
            oneRowColOne.setClickable (true);
            oneRowColOne.setOnClickListener (rowListener);
            tp.addView (oneRowColOne);

            TextView coln = new TextView (this);
            TableRow.LayoutParams trlp2 = new TableRow.LayoutParams (0, ViewGroup.LayoutParams.MATCH_PARENT, 20.0f);
            trlp2.setMargins (1, 0, 0, 0);
            coln.setBackgroundColor (Color.WHITE);
            coln.setLayoutParams (trlp2);
            coln.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            coln.setGravity (Gravity.CENTER);
            // The amount text is parsed and reformatted for display; the stored text is unchanged.
            coln.setText (htmlToSpannable (formatDecimal (parseNumber (IRRRows.get (i).get (1).toString ()))), TextView.BufferType.SPANNABLE);
            coln.setTag ("X" + i);
            coln.setClickable (true);
            coln.setOnClickListener (valueListener);
            coln.setMaxLines (1);
            tp.addView (coln);

            dataTable.addView (tp);
            }

        // Scroll to the bottom of the table
        ScrollView sv = findViewById (R.id.IRRscroll);
        // Posted so that it runs after the new rows have been laid out and content.getBottom() is
        // known.
        sv.post (new ScrollToBottom (sv, dataTable));
        }

    /**
     * Redraws the IRR screen: the annual rate, periods per year, the annualised IRR and the NPV at
     * the current rate. Example: rows −1000 and 1100 give an IRR of 0.1 per period, shown as 120%
     * with 12 nominal periods per year, and an NPV of 0 when rate is 0.1.
     */
    public final void refreshIrrScreen ()
        {
        (( TextView ) findViewById (R.id.IRRrateval)).setText (htmlToSpannable (formatDecimal (annualRate * 100.0) + "%"), TextView.BufferType.SPANNABLE);
        (( TextView ) findViewById (R.id.IRRperval)).setText (htmlToSpannable (formatDecimal (periodsPerYear)), TextView.BufferType.SPANNABLE);

        // computeIrr restores rate afterwards, so computeNpv below still uses the entered rate.
        irrIRR = computeIrr ();
        (( TextView ) findViewById (R.id.IRRirrval)).setText (htmlToSpannable (formatDecimal (annualRateFromPeriod (irrIRR, periodsPerYear) * 100.0) + "%"), TextView.BufferType.SPANNABLE);

        irrNPV = computeNpv ();
        TextView npvText = findViewById (R.id.IRRnpvval);
        npvText.setText (htmlToSpannable (formatDecimal (irrNPV) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        pulseView (R.id.IRRirrval);
        }

    /**
     * True when x × 10^12 rounds to zero, roughly −5e−13 ≤ x < 5e−13. Example: 4e−13 gives 1.4,
     * which rounds to 1, so true; 5e−13 gives 1.5, which rounds to 2, so false. NaN and infinities
     * give false.
     */
    public Boolean isZero (double x)
        {
        // True if zero to working precision
        double rounded = Math.round (x * 1E12 + 1.0);
        return rounded - 1.0 == 0.0;
        }

    /**
     * Solves the break-even equation for the selected field from the other four, then redraws all
     * five values. Example: fc 1000, vc 6, price 10, profit 0 with Units selected gives 1000 / 4 =
     * 250.
     */
    public void refreshBreakEvenView ()
        {
        // A positive id means a button is selected: every button gets the normal background and
        // the selected one is outlined in blue. Otherwise every button gets the red border.
        if (selectedBreakEvenButtonId > 0)
            {
            setBreakEvenBackground (Main.drawableIds[660]);
            findViewById (selectedBreakEvenButtonId).setBackgroundResource (R.drawable.borderblue); // Show where user pressed
            }
        else
            {
            setBreakEvenBackground (R.drawable.borderred);
            }

        // Units of 0 in the Var or Price formulas, or price equal to vc in the Units formula,
        // divide by zero and give infinite or NaN values.
        if (selectedBreakEvenButtonId == R.id.BrPtFix) {fc = (price - vc) * units - profit;}
        else if (selectedBreakEvenButtonId == R.id.BrPtVar) {vc = price - (fc + profit) / units;}
        else if (selectedBreakEvenButtonId == R.id.BrPtPrice) {price = (fc + profit) / units + vc;}
        else if (selectedBreakEvenButtonId == R.id.BrPtUnits) {units = (fc + profit) / (price - vc);}
        else if (selectedBreakEvenButtonId == R.id.BrPtProfit) {profit = (price - vc) * units - fc;}

        TextView nn = findViewById (R.id.BrPtFixVal);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (fc) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.BrPtVarVal);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (vc) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.BrPtPriceVal);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (price) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.BrPtUnitsVal);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (units)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.BrPtProfitVal);
        nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        nn.setText (htmlToSpannable (formatDecimal (profit) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        if (selectedBreakEvenButtonId > 0)
            {
            // The value view's id is the button's id plus one.
            pulseButton (selectedBreakEvenButtonId + 1);
            }
        }

    /**
     * Shows annualRate converted to a period rate for 1, 2, 4, 6, 12 and daysPerYear periods a
     * year, with the selected generator outlined. Example: effective 0.12 gives a monthly rate of
     * 1.12^(1/12) − 1 ≈ 0.9489%; nominal 0.12 gives 1%.
     */
    public void refreshRateView ()
        {
        // Every generator button gets the normal background first, so only the selected one ends
        // up outlined.
        findViewById (R.id.Rate01_1).setBackgroundResource (Main.drawableIds[660]);
        findViewById (R.id.Rate03_2).setBackgroundResource (Main.drawableIds[660]);
        findViewById (R.id.Rate05_4).setBackgroundResource (Main.drawableIds[660]);
        findViewById (R.id.Rate07_6).setBackgroundResource (Main.drawableIds[660]);
        findViewById (R.id.Rate09_12).setBackgroundResource (Main.drawableIds[660]);
        findViewById (R.id.Rate11_d).setBackgroundResource (Main.drawableIds[660]);

        findViewById (selectedRateButtonId).setBackgroundResource (R.drawable.borderblue); // Show where user pressed

        // Display the results
        (( TextView ) findViewById (R.id.Rate02_1val)).setText (htmlToSpannable (formatDecimal (annualRate * 100.0) + "%"), TextView.BufferType.SPANNABLE);
        (( TextView ) findViewById (R.id.Rate04_2val)).setText (htmlToSpannable (formatDecimal (periodRateFromAnnual (annualRate, 2.0) * 100.0) + "%"), TextView.BufferType.SPANNABLE);
        (( TextView ) findViewById (R.id.Rate06_4val)).setText (htmlToSpannable (formatDecimal (periodRateFromAnnual (annualRate, 4.0) * 100.0) + "%"), TextView.BufferType.SPANNABLE);
        (( TextView ) findViewById (R.id.Rate08_6val)).setText (htmlToSpannable (formatDecimal (periodRateFromAnnual (annualRate, 6.0) * 100.0) + "%"), TextView.BufferType.SPANNABLE);
        (( TextView ) findViewById (R.id.Rate10_12val)).setText (htmlToSpannable (formatDecimal (periodRateFromAnnual (annualRate, 12.0) * 100.0) + "%"), TextView.BufferType.SPANNABLE);
        (( TextView ) findViewById (R.id.Rate12_dval)).setText (htmlToSpannable (formatDecimal (periodRateFromAnnual (annualRate, daysPerYear) * 100.0) + "%"), TextView.BufferType.SPANNABLE);
        }

    /**
     * Recomputes the selected unknown from the other TVM fields and redraws all six values,
     * pulsing the one just computed. With no positive selection nothing is computed and every
     * selector gets the red border.
     */
    public void refreshTvmView ()
        {
        // Set the background colour for the selected button
        if (selectedTvmButtonId > 0)
            {
            setTvmBackground (Main.drawableIds[660]);
            findViewById (selectedTvmButtonId).setBackgroundResource (R.drawable.borderblue); // Show where user pressed
            }
        else
            {
            setTvmBackground (R.drawable.borderred);
            }

        // Compute item specified by button pressed
        int pulseButtonID;

        if (selectedTvmButtonId == R.id.TVM01PV)
            {
            pv = computePv ();
            pulseButtonID = R.id.TVM02PVval;
            }
        else if (selectedTvmButtonId == R.id.TVM03FV)
            {
            fv = computeFutureValue ();
            pulseButtonID = R.id.TVM04FVval;
            }
        else if (selectedTvmButtonId == R.id.TVM05iYr)
            {
            // computeRate leaves the period rate in rate; the annual rate is derived from it with
            // periodsPerYear.
            annualRate = annualRateFromPeriod (computeRate (), periodsPerYear);
            pulseButtonID = R.id.TVM06iYrval;
            }
        else if (selectedTvmButtonId == R.id.TVM07PMT)
            {
            payAmt = computePmt ();
            pulseButtonID = R.id.TVM08PMTval;
            }
        else if (selectedTvmButtonId == R.id.TVM09n)
            {
            numPeriods = computeNper ();
            pulseButtonID = R.id.TVM10nval;
            }
        else
            {
            pulseButtonID = 0;
            }

        // Display the results
        Button nn = findViewById (R.id.TVM02PVval);
        nn.setText (htmlToSpannable (formatDecimal (pv) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.TVM04FVval);
        nn.setText (htmlToSpannable (formatDecimal (fv) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.TVM06iYrval);
        nn.setText (htmlToSpannable (formatDecimal (annualRate * 100.0) + "%"), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.TVM10nval);
        nn.setText (htmlToSpannable (formatDecimal (numPeriods / periodsPerYear)), TextView.BufferType.SPANNABLE); // shown in years

        nn = findViewById (R.id.TVM08PMTval);
        nn.setText (htmlToSpannable (formatDecimal (payAmt) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

        nn = findViewById (R.id.TVM12pYrval);
        nn.setText (htmlToSpannable (formatDecimal (periodsPerYear)), TextView.BufferType.SPANNABLE);

        if (pulseButtonID > 0)
            {
            pulseButton (pulseButtonID);
            }
        }

    /**
     * Saves the TVM and rate fields under the same keys onDestroy uses. Numbers are stored as text
     * from formatScientific.
     */
    public void saveTvmPreferences ()
        {
        try
            {
            prefs = PreferenceManager.getDefaultSharedPreferences (this);
            SharedPreferences.Editor edit = prefs.edit ();
            edit.putString ("prefs_PMT", Integer.toString (calcState.paymentTiming));
            edit.putString ("prefs_Rate", Integer.toString (calcState.interestType));
            edit.putString ("prefs_Finn", formatScientific (numPeriods));
            edit.putString ("prefs_FinPV", formatScientific (pv));
            edit.putString ("prefs_FinFV", formatScientific (fv));
            edit.putString ("prefs_FinPMT", formatScientific (payAmt));
            edit.putString ("prefs_Fini", formatScientific (rate));
            edit.putString ("prefs_FiniYr", formatScientific (annualRate));
            edit.putString ("prefs_FinpYr", formatScientific (periodsPerYear));
            edit.putString ("prefs_Findyr", Integer.toString (daysPerYear));
            edit.apply ();
            }
        catch (Exception e)
            {
            showMessage (this, "Finance TVM Preference Save Error", Toast.LENGTH_LONG);
            Log.e ("Fin TVM Pref Save Error", e.toString ());
            }
        }

    /**
     * Same flow as showUpgradeDialog, with the cash-flow row limit message and its own analytics
     * label.
     */
    public final void showIrrUpgradeDialog ()
        {
        // Display upgrade dialog for more IRR rows

        Bundle params = new Bundle ();
        params.putString ("view_promotion", "FinanceIRR");
        Main.analytics.logEvent ("select_item", params);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.IABFinTitle)
                .setMessage (R.string.IABFinIRRMsg)
                .setCancelable (false)
                .setPositiveButton (R.string.OK,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            dialog.cancel ();

                            Bundle params = new Bundle ();
                            params.putString ("begin_checkout", "FinanceIRR");
                            Main.analytics.logEvent ("select_item", params);

                            startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=com.beltaza.customcalc&referrer=utm_source%3Dapp%26utm_medium%3DSupport")));
                            }
                        }

                )
                .setNegativeButton (R.string.Cancel, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }

    /**
     * Draws the bond screen, prices the bond from the stored yield, and wires up the interest-type
     * group, the buttons and the two spinners. Each spinner choice stores its position and
     * reprices through updateBondViews.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void openBondScreen ()
        {
        setContentView (R.layout.bond);

        setTitle (R.string.BondTitle);

        // Opening the screen prices the bond from ytm rather than solving for the yield.
        solveForYield = false;
        updateBondViews ();

        RadioGroup rg = findViewById (R.id.Bond20EffeGroup);
        // Checks the button for interestType by offset from the nominal button's id, so the
        // nominal and effective buttons must keep consecutive ids.
        rg.check (calcState.interestType + R.id.Bond21Nom);
        // The listener is attached after the initial check, so restoring the saved choice does not
        // run it.
        rg.setOnCheckedChangeListener (bondRCListener);

        // Every id from the clear button up to the Done button must be a Button in this layout,
        // or the cast throws.
        for (int i = R.id.Bond23clr; i <= R.id.Bond24Done; i++)
            {
            Button bondBtn = findViewById (i);
            bondBtn.setOnTouchListener (pressTouchListener);
            bondBtn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        // Every id from the first caption to the total must be a TextView in this layout.
        for (int i = R.id.Bond01SDateT; i <= R.id.Bond18Total; i++)
            {
            (( TextView ) findViewById (i)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        (( TextView ) findViewById (R.id.Bond19EffeGroupT)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        (( RadioButton ) findViewById (R.id.Bond21Nom)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
        (( RadioButton ) findViewById (R.id.Bond22Effe)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);

        // Spinner selector for day counting methods
        Spinner daySpinner = findViewById (R.id.Bond_DaySpinner);
        ArrayAdapter<CharSequence> dayAdapter = ArrayAdapter.createFromResource (this, R.array.BondDayArray, android.R.layout.simple_spinner_item);

        dayAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter (dayAdapter);

        daySpinner.setSelection (bDays);
        daySpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener ()
        {
        @Override
        public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
            {
            bDays = position;

            updateBondViews ();
            }

        @Override
        public void onNothingSelected (AdapterView<?> adapterView)
            {
            }
        }

        );

        // Spinner selector for coupon terms
        Spinner termSpinner = findViewById (R.id.Bond_TermSpinner);
        ArrayAdapter<CharSequence> termAdapter = ArrayAdapter.createFromResource (this, R.array.BondTermArray, android.R.layout.simple_spinner_item);

        termAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        termSpinner.setAdapter (termAdapter);

        termSpinner.setSelection (bTerm);
        termSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener ()
        {
        @Override
        public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
            {
            // The position indexes termsPerYear, so the term array resource must list the five
            // frequencies in the order 1, 2, 4, 6, 12 per year.
            bTerm = position;

            updateBondViews ();
            }

        @Override
        public void onNothingSelected (AdapterView<?> adapterView)
            {
            }
        }

        );
        }

    /**
     * Resets the TVM values after confirmation: 12 periods at 12 per year, zero amounts and rates,
     * and a 365-day count. The timing, compounding and interest-type modes are kept.
     */
    public void TVMReset (View target)
        {
        // Reset TVM state

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.Warning)
                .setMessage (R.string.ResetMsg2)
                .setCancelable (false)
                .setPositiveButton (R.string.Yes,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            numPeriods = 12.0;
                            pv = 0.0;
                            fv = 0.0;
                            payAmt = 0.0;
                            rate = 0.0;
                            annualRate = 0.0;
                            periodsPerYear = 12.0;
                            daysPerYear = 365;

                            // Redraws the screen, which also recomputes the selected unknown from
                            // the reset values.
                            openTvmScreen ();

                            dialog.cancel ();
                            }
                        }

                )
                .setNegativeButton (R.string.No, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }

    /**
     * Draws the break-even screen and computes the selected field from the stored values.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void openBreakEvenScreen ()
        {
        setContentView (R.layout.brpt);

        setTitle (R.string.WBreak);

        refreshBreakEvenView ();

        for (int i = R.id.BrPtFix; i <= R.id.BrPtProfit; i++)
            {
            (( Button ) findViewById (i)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }
        }

    /**
     * Draws the IRR screen, opens the cash-flow database, shows NPV and IRR and builds the row
     * table. The database helper must exist before refreshIrrScreen runs, and dataTable must be
     * found before refreshDataTable runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void openIrrScreen ()
        {
        setContentView (R.layout.irr);

        setTitle (R.string.WIRR);

        (( TextView ) findViewById (R.id.IRRNum)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
        (( TextView ) findViewById (R.id.IRRval)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);

        for (int i = R.id.IRRirr; i <= R.id.IRRnpvval; i++)
            {
            (( TextView ) findViewById (i)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        (( TextView ) findViewById (R.id.IRRiType)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        (( RadioButton ) findViewById (R.id.IRREffe)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
        (( RadioButton ) findViewById (R.id.IRRNom)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);

        for (int i = R.id.IRRclr; i <= R.id.IRRDone; i++)
            {
            Button irrBtn = findViewById (i);
            irrBtn.setOnTouchListener (pressTouchListener);
            irrBtn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        RadioGroup rg = findViewById (R.id.IRREffeGroup);
        // Checked before the listener is attached, so the restored choice does not trigger a
        // recompute.
        rg.check (calcState.interestType + R.id.IRRNom);
        rg.setOnCheckedChangeListener (irrRCListener);

        // Load cash flows from database table
        Main.databaseName = "CustomCalcIRR";
        IRRDB = new FinanceHelper (this);

        // computeNpv loads IRRRows from IRRDB only if it is still null; refreshDataTable below
        // always reloads it.
        refreshIrrScreen ();

        TextView irr = findViewById (R.id.IRRirr);
        TextView ra = findViewById (R.id.IRRrate);

        // The captions are set here as well, because the initial check above runs before the
        // listener exists.
        if (calcState.interestType == 1)
            {
            irr.setText (R.string.IRREffe);
            ra.setText (R.string.IRRiYrEffec);
            }
        else if (calcState.interestType == 0)
            {
            irr.setText (R.string.IRRNom);
            ra.setText (R.string.IRRiYrNom);
            }

        dataTable = findViewById (R.id.IRRDataTable);
        refreshDataTable ();
        }

    /**
     * Draws the rate screen and restores its radio groups from interestType and daysPerYear before
     * attaching the listener, so restoring them computes nothing.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void openRateScreen ()
        {
        setContentView (R.layout.rate);

        setTitle (R.string.RateTitle);

        refreshRateView ();

        RadioGroup rateEffe = findViewById (R.id.Rate14_EffeGroup);
        rateEffe.check (calcState.interestType + R.id.Rate15_Nom);
        rateEffe.setOnCheckedChangeListener (rateRCListener);

        RadioGroup rate18Group = findViewById (R.id.Rate18_DaysGroup);

        // Any count other than 360 or 365, such as 366 from the actual basis, selects the
        // actual-days button.
        if (daysPerYear == 360) {rate18Group.check (R.id.Rate19_360);}
        else if (daysPerYear == 365) {rate18Group.check (R.id.Rate20_365);}
        else {rate18Group.check (R.id.Rate21_Act);} // actual no. of days in this year

        rate18Group.setOnCheckedChangeListener (rateRCListener);

        for (int i = R.id.Rate22_Reset; i <= R.id.Rate23_Done; i++)
            {
            Button nn = findViewById (i);
            nn.setOnTouchListener (pressTouchListener);
            nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        for (int i = R.id.Rate01_1; i <= R.id.Rate12_dval; i++)
            {
            (( Button ) findViewById (i)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        // Steps 4 ids at a time: each block is a caption at i and radio buttons at i + 2 and i +
        // 3.
        for (int i = R.id.Rate13_Text01; i <= R.id.Rate17_Text02; i = i + 4)
            {
            (( TextView ) findViewById (i)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            (( RadioButton ) findViewById (i + 2)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
            (( RadioButton ) findViewById (i + 3)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
            }

        (( RadioButton ) findViewById (R.id.Rate21_Act)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
        }

    /**
     * Draws the TVM screen, computes the selected unknown, and restores the three groups by id
     * offset: timing from the begin button, interest type from the nominal button and compounding
     * from the simple button.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void openTvmScreen ()
        {
        setContentView (R.layout.tvm);

        setTitle (R.string.TVMTitle);

        refreshTvmView ();

        RadioGroup tvm14PMTTiming = findViewById (R.id.TVM14PMTGroup);
        tvm14PMTTiming.check (calcState.paymentTiming + R.id.TVM15RadioBeg);
        tvm14PMTTiming.setOnCheckedChangeListener (tvmRCListener);

        RadioGroup tvm18Effe = findViewById (R.id.TVM18EffeGroup);
        tvm18Effe.check (calcState.interestType + R.id.TVM19RadioNom);
        tvm18Effe.setOnCheckedChangeListener (tvmRCListener);

        RadioGroup tvm22Compound = findViewById (R.id.TVM22CompGroup);
        tvm22Compound.check (calcState.compounding + R.id.TVM23RadioSimp);
        tvm22Compound.setOnCheckedChangeListener (tvmRCListener);

        for (int i = R.id.TVM25Reset; i <= R.id.TVM26Done; i++)
            {
            Button nn = findViewById (i);
            nn.setOnTouchListener (pressTouchListener);
            nn.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        for (int i = R.id.TVM01PV; i <= R.id.TVM10nval; i++)
            {
            (( Button ) findViewById (i)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            }

        (( TextView ) findViewById (R.id.TMV11TextView01)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        (( Button ) findViewById (R.id.TVM12pYrval)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);

        for (int i = R.id.TVM13Text05; i <= R.id.TVM21Text07; i = i + 4)
            {
            (( TextView ) findViewById (i)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            (( RadioButton ) findViewById (i + 2)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
            (( RadioButton ) findViewById (i + 3)).setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.buttonScale);
            }
        }

    /**
     * Annual rate from a period rate over n periods: effective compounds, (1 + x)^n − 1, and
     * nominal multiplies, x × n. Example: x 0.01 and n 12 give 0.126825 effective or 0.12 nominal.
     */
    public double annualRateFromPeriod (double x, double n)
        {
        return normalizeValue (calcState.interestType == 1 ? normalizeValue (Math.pow (x + 1.0, n)) - 1.0 : x * n);
        }

    /**
     * Inverse of annualRateFromPeriod: effective takes the n-th root, (1 + x)^(1/n) − 1, and
     * nominal divides by n.
     */
    public double periodRateFromAnnual (double x, double n)
        {
        return normalizeValue (calcState.interestType == 1 ? Math.pow (x + 1.0, 1.0 / n) - 1.0 : x / n);
        }

    @Override
    public boolean labelMatches (KeyEntry entry, String label)
        {
        return entry.getHash ().equalsIgnoreCase (buildHashKey (label));
        }

    /**
     * Bond yield per period. Solves computeResidual = 0 with the bond inputs that recomputeBond
     * has placed in the shared TVM fields, and leaves the result in rate.
     */
    public final double solveYield ()
        {
        // Rate at which the bond cash flow residual is zero
        rate = 0.0;

        return rate = solveRate (0.0, new Callable<Double> ()
        {
        @Override
        public Double call ()
            {
            return Fin.this.computeResidual ();
            }
        }

        );
        }

    /**
     * Adds a cash-flow row of "0.00" and redraws the table. A free build that already has 6 or
     * more rows gets the upgrade prompt instead.
     */
    public void irrNewRow (View target)
        {
        // Free version is limited to 6 cash flow rows
        if ((IRRRows = IRRDB.getRows ()).size () >= 6 && !calcState.pro && getPackageName ().contains ("fr" + "ee"))
            {
            showIrrUpgradeDialog ();
            return;
            }

        try
            {
            IRRDB.addRow ("0.00", "0.00");

            // The new row lands at the end, and the rebuild scrolls the table to show it.
            refreshDataTable ();
            }
        catch (Exception e)
            {
            showMessage (this, "Add Row Error", Toast.LENGTH_LONG);
            }
        }

    /**
     * Gives all five break-even selector buttons the same background; the first one also has its
     * text size set again.
     */
    public void setBreakEvenBackground (int bgID)
        {
        Button brpt = findViewById (R.id.BrPtFix);
        brpt.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
        brpt.setBackgroundResource (bgID);

        findViewById (R.id.BrPtVar).setBackgroundResource (bgID);
        findViewById (R.id.BrPtPrice).setBackgroundResource (bgID);
        findViewById (R.id.BrPtUnits).setBackgroundResource (bgID);
        findViewById (R.id.BrPtProfit).setBackgroundResource (bgID);
        }

    /**
     * Selector buttons are every second id from TVM01PV, so the layout must keep that id
     * order.
     */
    public void setTvmBackground (int bgID)
        {
        // Set background of the five TVM selector buttons

        for (int i = 0; i < 5; i++)
            {
            findViewById (i * 2 + R.id.TVM01PV).setBackgroundResource (bgID);
            }
        }

    /**
     * Whole days since the epoch, truncated from milliseconds. Subtracting two results gives the
     * actual-day count used by countPeriodsByDate, and the times of day on the two Calendars
     * affect the truncation.
     */
    public final int toDayNumber (Calendar c1)
        {
        // Days since Jan 1, 1970
        return ( int ) (c1.getTimeInMillis () / 1000L / 3600L / 24L);
        }

    /**
     * Applies a TVM key code to register 0 and returns the label to show with the value. When
     * calcState.opMode is 401 to 407, the key computes its variable from the others and puts it in
     * register 0; otherwise the register's value is stored into the variable. Conversion keys 415
     * to 420 change the register in place.
     */
    public String applyTvmAction (int key)
        {
        // Apply a TVM keypad key to the value in register 0; returns its label

        String varResult = " n= ";

        if (key == 407) // n
            {
            if ((calcState.opMode >= 401) && (calcState.opMode <= 407))
                {
                numPeriods = computeNper ();
                selectedTvmButtonId = R.id.TVM09n;
                prepareConstant ();
                calcState.stack[0].value = numPeriods;
                }
            else
                {
                numPeriods = calcState.stack[0].value;
                }

            calcState.stack[0].displayFormat = 0;
            }
        else if (key == 401) // Years
            {
            if ((calcState.opMode >= 401) && (calcState.opMode <= 407))
                {
                numPeriods = computeNper ();
                selectedTvmButtonId = R.id.TVM09n;
                prepareConstant ();
                // Shown in years: 24 periods at 12 per year gives 2.
                calcState.stack[0].value = normalizeValue (numPeriods / periodsPerYear);
                }
            else
                {
                // Years entered become periods: 2 years at 12 per year is 24.
                numPeriods = calcState.stack[0].value * periodsPerYear;
                }

            calcState.stack[0].displayFormat = 0;
            varResult = " Yrs= ";
            }
        else if (key == 402) // i/Yr
            {
            if ((calcState.opMode >= 401) && (calcState.opMode <= 407))
                {
                // computeRate sets rate, which is annualised for the register and the i/Yr field.
                double newRate = rate = computeRate ();
                selectedTvmButtonId = R.id.TVM05iYr;
                annualRate = annualRateFromPeriod (newRate, periodsPerYear);
                prepareConstant ();
                calcState.stack[0].value = annualRate;
                }
            else
                {
                // displayFormat 601 marks a value already held as a fraction; any other value is
                // read as a percent, so 6 becomes 0.06.
                if (calcState.stack[0].displayFormat != 601)
                    {
                    // Treat as a percent
                    calcState.stack[0].value /= 100.0;
                    }

                rate = periodRateFromAnnual (annualRate = calcState.stack[0].value, periodsPerYear);
                }

            // In both branches the register ends up holding the annual rate. It is marked 601 so
            // that a second press does not divide by 100 again.
            annualRate = calcState.stack[0].value;
            calcState.stack[0].displayFormat = 601;
            varResult = (calcState.interestType == 1) ? " i/Yr Effe= " : " i/Yr Nom= ";
            }
        else if (key == 406) // PMTs/Yr
            {
            // Changing payments per year keeps the annual rate and derives the period rate again.
            double perYear = periodsPerYear = calcState.stack[0].value;
            rate = periodRateFromAnnual (annualRate, perYear);

            calcState.stack[0].displayFormat = 0;
            varResult = " PMTs/Yr= ";
            }
        else if (key == 403) // PV
            {
            if ((calcState.opMode >= 401) && (calcState.opMode <= 407))
                {
                pv = normalizeValue (computePv ());
                selectedTvmButtonId = R.id.TVM01PV;
                prepareConstant ();
                calcState.stack[0].value = pv;
                }
            else
                {
                pv = calcState.stack[0].value;
                }

            calcState.stack[0].displayFormat = calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0;
            varResult = " PV = ";
            }
        else if (key == 404) // FV
            {
            if ((calcState.opMode >= 401) && (calcState.opMode <= 407))
                {
                fv = normalizeValue (computeFutureValue ());
                selectedTvmButtonId = R.id.TVM03FV;
                prepareConstant ();
                calcState.stack[0].value = fv;
                }
            else
                {
                fv = calcState.stack[0].value;
                }

            calcState.stack[0].displayFormat = calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0;
            varResult = " FV= ";
            }
        else if (key == 405) // PMT
            {
            if ((calcState.opMode >= 401) && (calcState.opMode <= 407))
                {
                payAmt = normalizeValue (computePmt ());
                selectedTvmButtonId = R.id.TVM07PMT;
                prepareConstant ();
                calcState.stack[0].value = payAmt;
                }
            else
                {
                payAmt = calcState.stack[0].value;
                }

            calcState.stack[0].displayFormat = calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0;
            varResult = " PMT= ";
            }
        else if (key == 415) // effective to nominal
            {
            if (calcState.stack[0].displayFormat != 601)
                {
                // Treat as a percent
                calcState.stack[0].value /= 100.0;
                }

            // Effective to nominal over periodsPerYear: 0.126825 with 12 gives (1.126825^(1/12) −
            // 1) × 12 ≈ 0.12.
            calcState.stack[0].value = normalizeValue ((Math.pow (calcState.stack[0].value + 1.0, 1.0 / periodsPerYear) - 1.0) * periodsPerYear);
            calcState.stack[0].displayFormat = 601;
            varResult = "";
            }
        else if (key == 416) // nominal to effective
            {
            if (calcState.stack[0].displayFormat != 601)
                {
                // Treat as a percent
                calcState.stack[0].value /= 100.0;
                }

            // Nominal to effective: 0.12 with 12 gives 1.01^12 − 1 ≈ 0.126825.
            calcState.stack[0].value = normalizeValue (Math.pow (calcState.stack[0].value / periodsPerYear + 1.0, periodsPerYear) - 1.0);
            calcState.stack[0].displayFormat = 601;
            varResult = "";
            }
        else if (key == 417) // period rate to annual rate
            {
            if (calcState.stack[0].displayFormat != 601)
                {
                // Treat as a percent
                calcState.stack[0].value /= 100.0;
                }

            calcState.stack[0].value = annualRateFromPeriod (calcState.stack[0].value, periodsPerYear);
            calcState.stack[0].displayFormat = 601;
            varResult = "";
            }
        else if (key == 418) // annual rate to period rate
            {
            if (calcState.stack[0].displayFormat != 601)
                {
                // Treat as a percent
                calcState.stack[0].value /= 100.0;
                }

            calcState.stack[0].value = periodRateFromAnnual (calcState.stack[0].value, periodsPerYear);
            calcState.stack[0].displayFormat = 601;
            varResult = "";
            }
        else if (key == 419) // years to monthly periods
            {
            // Years to months, fixed at 12 whatever periodsPerYear is; numPeriods takes the result
            // and opMode becomes 407.
            calcState.stack[0].value = calcState.stack[0].value * 12.0;
            numPeriods = calcState.stack[0].value;
            calcState.stack[0].displayFormat = 0;
            calcState.opMode = 407;
            }
        else if (key == 420) // annual to monthly rate
            {
            // Divided by 12 before the percent check, so 12 entered as a percent becomes 1 and
            // then 0.01 a month.
            calcState.stack[0].value = calcState.stack[0].value / 12.0;

            if (calcState.stack[0].displayFormat != 601)
                {
                // Treat as a percent
                calcState.stack[0].value /= 100.0;
                }

            // The monthly value becomes rate, and annualRate is derived with periodsPerYear, which
            // matches months only when it is 12.
            annualRate = annualRateFromPeriod (rate = calcState.stack[0].value, periodsPerYear);
            calcState.stack[0].displayFormat = 601;
            calcState.opMode = 402;
            varResult = " iPer= ";
            }
        else
            {
            varResult = "";
            }

        // Every key clears the register's auxiliary value.
        calcState.stack[0].auxValue = 0.0;

        return varResult;
        }

    /**
     * Per-period IRR of the cash-flow rows. At rate 0 the NPV is the plain sum of the amounts; if
     * that sum is zero the IRR is 0, otherwise solveRate searches with computeNpv as the function
     * and 0 as the target. rate is restored afterwards, so the caller's rate is unchanged.
     */
    public double computeIrr ()
        {
        double saveRate = rate;
        rate = 0.0;

        if (!isZero (computeNpv ()))
            {
            rate = solveRate (0.0, new Callable<Double> ()
            {
            @Override
            public Double call ()
                {
                return Fin.this.computeNpv ();
                }
            }

            );
            }

        double irr = irrIRR = rate;
        rate = saveRate;

        return irr;
        }

    /**
     * Discounts the amount in row i by (1 + rate)^i at the current rate. Example: rows −1000 and
     * 1100 at rate 0.1 give −1000 + 1000 = 0. Column 1 is cast to String, so every row must hold
     * its amount as text.
     */
    public double computeNpv ()
        {
        if (IRRRows == null) {IRRRows = IRRDB.getRows ();}

        double npv = 0.0;

        for (int i = 0; i < IRRRows.size (); i++)
            {
            // normalizeValue is applied to each partial sum.
            npv = normalizeValue (npv + parseNumber (( String ) IRRRows.get (i).get (1)) / Math.pow (rate + 1.0, i));
            }

        return npv;
        }

    /**
     * Refreshes the screen a child activity was opened from, chosen by request code, and sets
     * lastResult so that onResume reopens that screen. Android calls this before onResume, so the
     * worksheet is then drawn again from the static fields.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
        {
        // Apply sub-activity results back into the active screen
        super.onActivityResult (requestCode, resultCode, data);

        if (requestCode == 5) // Returned from TVM value entry
            {
            refreshTvmView ();
            lastResult = "WTVM";
            }
        else if (requestCode == 6) // Returned from Rate value entry
            {
            refreshRateView ();
            // The pulse goes to the value cell beside the selected generator, whose id is one
            // higher.
            pulseButton (selectedRateButtonId + 1);
            lastResult = "WInt";
            }
        else if (requestCode == 7) // Returned from Break Even value entry
            {
            refreshBreakEvenView ();
            lastResult = "WBrPt";
            }
        else if (requestCode == 12) // Returned from cash flow value entry
            {
            // currentCell[0] is the row position set by valueListener.
            if (currentCell[0] >= 0)
                {
                // The row is replaced by [id, new value, old column 2] when the amount was edited.
                ArrayList<Object> arr = new ArrayList<> ();
                arr.add (IRRRows.get (currentCell[0]).get (0));

                if (currentCell[1] == 1)
                    {
                    arr.add (calcState.stack[0].value);
                    arr.add (IRRRows.get (currentCell[0]).get (2));
                    }

                IRRRows.set (currentCell[0], arr);
                // updateSelectedRow reloads IRRRows from the database before refreshIrrScreen runs
                // below. This order matters because computeNpv casts column 1 to String, and the
                // value just placed there is a Double.
                updateSelectedRow ();
                }
            else
                {
                refreshDataTable ();
                }

            refreshIrrScreen ();
            lastResult = "WIRR";
            }
        else if (requestCode == 13) // Returned from IRR value entry
            {
            refreshIrrScreen ();
            pulseView (R.id.IRRnpvval);
            lastResult = "WIRR";
            }
        else if (requestCode == 15)
            {
            // Redisplays the stored rate, periods, IRR and NPV without recomputing them.
            TextView titleText = findViewById (R.id.IRRrateval);
            titleText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            titleText.setText (htmlToSpannable (formatDecimal (annualRate * 100.0) + "%"), TextView.BufferType.SPANNABLE);

            titleText = findViewById (R.id.IRRperval);
            titleText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            titleText.setText (htmlToSpannable (formatDecimal (periodsPerYear)), TextView.BufferType.SPANNABLE);

            titleText = findViewById (R.id.IRRirrval);
            titleText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            titleText.setText (htmlToSpannable (formatDecimal (irrIRR)), TextView.BufferType.SPANNABLE);

            titleText = findViewById (R.id.IRRnpvval);
            titleText.setTextSize (TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            titleText.setText (htmlToSpannable (formatDecimal (irrNPV) + unitSuffix (calcState.suffixIndex > 0 ? calcState.suffixIndex - 1 + 660 : 0)), TextView.BufferType.SPANNABLE);

            pulseView (R.id.IRRirrval);
            lastResult = "WIRR";
            }
        else if (requestCode == 16) // Returned from Bond value entry
            {
            updateBondViews ();
            lastResult = "WBond";
            }
        else if (requestCode == 999)
            {
            // Passes result code 999 on to the activity that started this one, then closes.
            setResult (999);
            finish ();
            }
        else if (requestCode == 10000) // Returned from settlement date selector
            {
            // displayFormat 501 marks a date returned from DateSel; any other value leaves the
            // date unchanged.
            if (calcState.stack[0].displayFormat == 501)
                {
                settlementDate = calcState.stack[0].value;
                updateBondViews ();
                }

            lastResult = "WBond";
            }
        else if (requestCode == 10002) // Returned from maturity date selector
            {
            if (calcState.stack[0].displayFormat == 501)
                {
                maturityDate = calcState.stack[0].value;
                updateBondViews ();
                }

            lastResult = "WBond";
            }
        else if (requestCode == 21) // Returned from help dialog
            {
            // Returning from a help screen only restores lastResult, so onResume reopens the same
            // worksheet.
            lastResult = "WTVM";
            }
        else if (requestCode == 22) // Returned from help dialog
            {
            lastResult = "WBrPt";
            }
        else if (requestCode == 23) // Returned from help dialog
            {
            lastResult = "WBond";
            }
        else if (requestCode == 24) // Returned from help dialog
            {
            lastResult = "WIRR";
            }
        else if (requestCode == 25) // Returned from help dialog
            {
            lastResult = "WInt";
            }
        }

    /**
     * Restores the break-even and bond fields from preferences; the TVM and rate fields are not
     * read here. lastResult comes from the "Screen" extra and picks the worksheet that onResume
     * opens.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
        {
        super.onCreate (savedInstanceState);

        // Restore persisted financial state
        prefs = PreferenceManager.getDefaultSharedPreferences (this);

        fc = parseNumber (prefs.getString ("prefs_Finfc", "0"));
        vc = parseNumber (prefs.getString ("prefs_Finvc", "0"));
        price = parseNumber (prefs.getString ("prefs_Finp", "0"));
        units = parseNumber (prefs.getString ("prefs_Finu", "0"));
        profit = parseNumber (prefs.getString ("prefs_Finpr", "0"));

        settlementDate = parseNumber (prefs.getString ("prefs_Bondsdate", "0"));
        maturityDate = parseNumber (prefs.getString ("prefs_Bondmdate", "0"));
        coupon = parseNumber (prefs.getString ("prefs_Bondfrate", "0"));
        // Redemption defaults to 100 when no value has been saved.
        redemptionValue = parseNumber (prefs.getString ("prefs_Bondrval", "100"));
        ytm = parseNumber (prefs.getString ("prefs_Bondytm", "0"));
        bondPrice = parseNumber (prefs.getString ("prefs_Bondbprice", "0"));
        bDays = getIntPref ("prefs_BondbDays", 0);
        bTerm = getIntPref ("prefs_BondbTerm", 0);

        lastResult = getIntent ().getStringExtra ("Screen");
        }

    // Persist financial state to SharedPreferences on destroy
    @Override
    public void onDestroy ()
        {
        super.onDestroy ();

        // Saves the TVM, rate and break-even fields; the bond fields are written only by
        // pressBondDone.
        try
            {
            prefs = PreferenceManager.getDefaultSharedPreferences (this);
            SharedPreferences.Editor edit = prefs.edit ();
            edit.putString ("prefs_PMT", Integer.toString (calcState.paymentTiming));
            edit.putString ("prefs_Rate", Integer.toString (calcState.interestType));
            edit.putString ("prefs_Finn", formatScientific (numPeriods));
            edit.putString ("prefs_FinPV", formatScientific (pv));
            edit.putString ("prefs_FinFV", formatScientific (fv));
            edit.putString ("prefs_FinPMT", formatScientific (payAmt));
            edit.putString ("prefs_Fini", formatScientific (rate));
            edit.putString ("prefs_FiniYr", formatScientific (annualRate));
            edit.putString ("prefs_FinpYr", formatScientific (periodsPerYear));
            edit.putString ("prefs_Findyr", Integer.toString (daysPerYear));
            edit.putString ("prefs_Finfc", formatScientific (fc));
            edit.putString ("prefs_Finvc", formatScientific (vc));
            edit.putString ("prefs_Finp", formatScientific (price));
            edit.putString ("prefs_Finu", formatScientific (units));
            edit.putString ("prefs_Finpr", formatScientific (profit));
            edit.apply ();
            }
        catch (Exception e)
            {
            showMessage (this, "Finance Preference Save Error", Toast.LENGTH_LONG);
            Log.e ("Fin Pref Save Error", e.toString ());
            }
        }

    /**
     * Any options item opens the help screen for the current worksheet through FloatViews. The
     * request codes 21, 24, 22 and 25 are mapped back to the same worksheet by onActivityResult,
     * and the bond worksheet has no branch here.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
        {
        super.onOptionsItemSelected (item);
        Intent intent;

        if (lastResult.equalsIgnoreCase ("WTVM"))
            {
            intent = new Intent (this, FloatViews.class);
            intent.putExtra ("Screen", "HelpTVM");
            startActivityForResult (intent, 21);
            }
        else if (lastResult.equalsIgnoreCase ("WIRR"))
            {
            intent = new Intent (this, FloatViews.class);
            intent.putExtra ("Screen", "HelpIRR");
            startActivityForResult (intent, 24);
            }
        else if (lastResult.equalsIgnoreCase ("WBrPt"))
            {
            intent = new Intent (this, FloatViews.class);
            intent.putExtra ("Screen", "HelpBrPt");
            startActivityForResult (intent, 22);
            }
        else if (lastResult.equalsIgnoreCase ("WInt"))
            {
            intent = new Intent (this, FloatViews.class);
            intent.putExtra ("Screen", "HelpInt");
            startActivityForResult (intent, 25);
            }

        return super.onOptionsItemSelected (item);
        }

    // Rebuild the finance option menu contextually
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
        {
        // Removes the inherited menu items. Only the TVM, break-even and rate worksheets add the
        // help menu, and returning false hides the menu on the others.
        menu.removeItem (R.id.m001Worksheets);
        menu.removeItem (R.id.m010Functions);
        menu.removeItem (R.id.m060ResetDef);
        menu.removeItem (R.id.m070action_settings);
        menu.removeItem (R.id.m071about);
        menu.removeItem (R.id.m030Upgrade);
        menu.removeItem (R.id.m050Support);
        menu.removeItem (R.id.help);

        if ((lastResult.equalsIgnoreCase ("WTVM")) || (lastResult.equalsIgnoreCase ("WBrPt")) || (lastResult.equalsIgnoreCase ("WInt")))
            {
            getMenuInflater ().inflate (R.menu.help, menu);
            return true;
            }

        return false;
        }

    // Restore the last-open financial screen
    @Override
    public void onResume ()
        {
        // Each resume redraws the worksheet named by lastResult from the static fields, including
        // after a return from Mini or DateSel.
        super.onResume ();

        if (lastResult.equalsIgnoreCase ("WTVM")) {openTvmScreen ();}
        else if (lastResult.equalsIgnoreCase ("WInt")) {openRateScreen ();}
        else if (lastResult.equalsIgnoreCase ("WBond")) {openBondScreen ();}
        else if (lastResult.equalsIgnoreCase ("WBrPt")) {openBreakEvenScreen ();}
        else if (lastResult.equalsIgnoreCase ("WIRR")) {openIrrScreen ();}
        }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
        {
        super.onSaveInstanceState (savedInstanceState);
        }

    @Override
    public void onStart ()
        {
        super.onStart ();
        }

    @Override
    public void onStop ()
        {
        super.onStop ();
        }

    /**
     * Clears the bond after confirmation: zero price, coupon, yield and accrued interest, unset
     * dates, redemption 100, and pricing rather than solving. updateBondViews then fills today's
     * date into both date fields.
     */
    public void pressBondClr (View target)
        {
        // Clear Bond state

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.Warning)
                .setMessage (R.string.ResetMsg2)
                .setCancelable (false)
                .setPositiveButton (R.string.Yes,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            bondPrice = 0.0;
                            coupon = 0.0;
                            ytm = 0.0;
                            accrInt = 0.0;
                            settlementDate = 0.0;
                            maturityDate = 0.0;
                            redemptionValue = 100.0;
                            solveForYield = false;

                            updateBondViews ();

                            dialog.cancel ();
                            }
                        }

                )
                .setNegativeButton (R.string.No, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }

    /**
     * Saves the bond fields, with the spinner positions as text, then closes the activity.
     */
    public void pressBondDone (View target)
        {
        // Write back Bond preference fields
        try
            {
            prefs = PreferenceManager.getDefaultSharedPreferences (this);
            SharedPreferences.Editor edit = prefs.edit ();
            edit.putString ("prefs_Bondsdate", formatScientific (settlementDate));
            edit.putString ("prefs_Bondmdate", formatScientific (maturityDate));
            edit.putString ("prefs_Bondfrate", formatScientific (coupon));
            edit.putString ("prefs_Bondrval", formatScientific (redemptionValue));
            edit.putString ("prefs_Bondytm", formatScientific (ytm));
            edit.putString ("prefs_Bondbprice", formatScientific (bondPrice));
            edit.putString ("prefs_BondbDays", Integer.toString (bDays));
            edit.putString ("prefs_BondbTerm", Integer.toString (bTerm));
            edit.apply ();
            }
        catch (Exception e)
            {
            showMessage (this, "Finance Bond Preference Save Error Error", Toast.LENGTH_LONG);
            }

        finish ();
        }

    /**
     * Opens Mini for the numeric bond fields or DateSel for the two dates; both results come back
     * to onActivityResult.
     */
    @SuppressLint("ResourceType")
    public void pressBondVal (View target)
        {
        Intent intent;
        int requestCode;

        // Every field other than the two dates opens Mini with the field's view id and request 16.
        if ((target.getId () != R.id.Bond02SDate) && (target.getId () != R.id.Bond04MDate))
            {
            // load value entry window
            intent = new Intent (this, Mini.class);
            intent.putExtra ("variable", target.getId ());
            requestCode = 16;
            }
        else
            {
            // load date selection window; request code 10000 or 10002
            intent = new Intent (this, DateSel.class);
            // Gives 10000 for the settlement field and 10002 for maturity, matching
            // onActivityResult. This relies on the maturity field's id being the settlement
            // field's id + 2.
            requestCode = target.getId () + 10000 - R.id.Bond02SDate;
            }

        startActivityForResult (intent, requestCode);
        }

    public void pressBrPt (View target)
        {
        // The pressed button's id selects which break-even field is solved.
        selectedBreakEvenButtonId = target.getId ();
        refreshBreakEvenView ();
        }

    /**
     * Saves the break-even fields and closes; unlike the other Done handlers, it has no try/catch.
     */
    public void pressBrPtDone (View target)
        {
        // Write back Break Even preference fields
        prefs = PreferenceManager.getDefaultSharedPreferences (this);
        SharedPreferences.Editor edit = prefs.edit ();
        edit.putString ("prefs_Finfc", formatScientific (fc));
        edit.putString ("prefs_Finvc", formatScientific (vc));
        edit.putString ("prefs_Finp", formatScientific (price));
        edit.putString ("prefs_Finu", formatScientific (units));
        edit.putString ("prefs_Finpr", formatScientific (profit));
        edit.apply ();

        finish ();
        }

    /**
     * Zeroes all five break-even fields after confirmation and redraws the screen.
     */
    public void pressBrPtReset (View target)
        {
        // Reset Break Even state

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.Warning)
                .setMessage (R.string.ResetMsg2)
                .setCancelable (false)
                .setPositiveButton (R.string.Yes,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            fc = 0.0;
                            vc = 0.0;
                            price = 0.0;
                            units = 0.0;
                            profit = 0.0;

                            openBreakEvenScreen ();

                            dialog.cancel ();
                            }
                        }

                )
                .setNegativeButton (R.string.No, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }

    public void pressBrPtVal (View target)
        {
        Intent intent = new Intent (this, Mini.class);
        intent.putExtra ("variable", target.getId ());

        // Request 7 returns to refreshBreakEvenView, which recomputes the selected field with the
        // new input.
        startActivityForResult (intent, 7);
        }

    public void pressIRRVal (View target)
        {
        Intent intent = new Intent (this, Mini.class);
        intent.putExtra ("variable", target.getId ());

        // Request 13 recomputes NPV and IRR on return and pulses the NPV.
        startActivityForResult (intent, 13);
        }

    public void pressRate (View target)
        {
        // The generator's id decides which period rate is held fixed when the rate options change.
        selectedRateButtonId = target.getId ();
        refreshRateView ();
        }

    /**
     * Saves only the rate fields, then closes.
     */
    public void pressRateDone (View target)
        {
        // Write back Interest preference fields
        try
            {
            prefs = PreferenceManager.getDefaultSharedPreferences (this);
            SharedPreferences.Editor edit = prefs.edit ();
            edit.putString ("prefs_Rate", Integer.toString (calcState.interestType));
            edit.putString ("prefs_Fini", formatScientific (rate));
            edit.putString ("prefs_FiniYr", formatScientific (annualRate));
            edit.putString ("prefs_FinpYr", formatScientific (periodsPerYear));
            edit.putString ("prefs_Findyr", Integer.toString (daysPerYear));
            edit.apply ();
            }
        catch (Exception e)
            {
            showMessage (this, "Finance Rate Preference Save Error Error", Toast.LENGTH_LONG);
            }

        finish ();
        }

    public void pressRateReset (View target)
        {
        // Reset Interest state

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (this, AlertDialog.THEME_HOLO_DARK);

        alertDialogBuilder
                .setTitle (R.string.Warning)
                .setMessage (R.string.ResetMsg2)
                .setCancelable (false)
                .setPositiveButton (R.string.Yes,
                        new DialogInterface.OnClickListener ()
                        {
                        @Override
                        public void onClick (DialogInterface dialog, int id)
                            {
                            // Resets to a zero rate, 12 periods a year and 365 days, then redraws
                            // the rate screen.
                            rate = 0.0;
                            annualRate = 0.0;
                            periodsPerYear = 12.0;
                            daysPerYear = 365;

                            openRateScreen ();

                            dialog.cancel ();
                            }
                        }

                )
                .setNegativeButton (R.string.No, new DialogInterface.OnClickListener ()
                {
                @Override
                public void onClick (DialogInterface dialog, int id)
                    {
                    dialog.cancel ();
                    }
                }

                );

        alertDialogBuilder.create ().show ();
        }

    public void pressRateVal (View target)
        {
        Intent intent = new Intent (this, Mini.class);
        intent.putExtra ("variable", target.getId ());

        // Request 6 refreshes the rate screen and pulses the selected generator's value.
        startActivityForResult (intent, 6);
        }

    public void pressTVMDone (View target)
        {
        // The TVM fields are saved before the activity finishes.
        saveTvmPreferences ();

        finish ();
        }

    public void pressTVMFV (View target)
        {
        // Each selector button sets the unknown to solve for and recomputes it at once.
        selectedTvmButtonId = R.id.TVM03FV;
        refreshTvmView ();
        }

    public void pressTVMPMT (View target)
        {
        selectedTvmButtonId = R.id.TVM07PMT;
        refreshTvmView ();
        }

    public void pressTVMPV (View target)
        {
        selectedTvmButtonId = R.id.TVM01PV;
        refreshTvmView ();
        }

    public void pressTVMiYr (View target)
        {
        selectedTvmButtonId = R.id.TVM05iYr;
        refreshTvmView ();
        }

    public void pressTVMn (View target)
        {
        selectedTvmButtonId = R.id.TVM09n;
        refreshTvmView ();
        }

    public void pressTVMval (View target)
        {
        Intent intent = new Intent (this, Mini.class);
        intent.putExtra ("variable", target.getId ());

        // Request 5 redraws the TVM screen, recomputing the selected unknown with the entered
        // value.
        startActivityForResult (intent, 5);
        }

    /**
     * Payment per period that balances pv and fv at the current rate. Example, end mode: pv =
     * 1000, fv = 0, rate = 0.01, numPeriods = 12. Then 1.01^12 − 1 ≈ 0.126825, paymentBase ≈
     * 1000 + 7884.88, and the payment is ≈ −88.85. In begin mode the result is divided by 1 + rate.
     * numPeriods = 0 gives an infinite or NaN result.
     */
    public double computePmt ()
        {
        double tp = (calcState.paymentTiming == 0) ? (rate + 1.0) : 1.0;
        double result;

        /* Handle zero rate condition */
        if (rate == 0.0) {result = -(pv + fv) / numPeriods;}
        else if (calcState.compounding == 1)
            {
            // paymentBase is pv plus (fv + pv) spread over the accumulation factor (1 + rate)^n −
            // 1.
            double paymentBase = pv + (fv + pv) / (Math.pow (rate + 1.0, numPeriods) - 1.0);
            result = -rate / tp * paymentBase;
            }
        else
            { // Simple Interest
            // Simple interest: pv grown linearly to the end, plus fv, shared equally over the
            // periods.
            result = -((rate * numPeriods + 1.0) * pv + fv) / numPeriods;
            }

        return result;
        }

    /**
     * Present value of the payments and fv at the current rate. Example, end mode: payAmt −100,
     * rate 0.01, 12 periods and fv 0 give −10000 / 1.126825 + 10000 ≈ 1125.51.
     */
    public double computePv ()
        {
        double tp = (calcState.paymentTiming == 0) ? (rate + 1.0) : 1.0;
        double result;

        /* Handle zero rate condition */
        if (rate == 0.0) {result = -(payAmt * numPeriods) - fv;}
        else if (calcState.compounding == 1)
            {
            result = (payAmt * tp / rate - fv) / Math.pow (rate + 1.0, numPeriods) - payAmt * tp / rate;
            }
        else
            { // Simple Interest
            // Simple interest divides by the growth factor 1 + rate × n.
            result = -(fv + payAmt * numPeriods) / (rate * numPeriods + 1.0);
            }

        return result;
        }

    /**
     * Period rate that balances the TVM fields. rate is first set to (pv + fv) / payAmt +
     * numPeriods, which is zero when the payments alone cancel pv + fv: pv 1200, fv 0, payAmt −100
     * and 12 periods give −12 + 12 = 0, so the rate is 0.
     */
    public double computeRate ()
        {
        double result;

        if (isZero (rate = (pv + fv) / payAmt + numPeriods)) {result = 0.0;}
        else if (calcState.compounding == 1)
            {
            // Compound case: solveRate searches for the rate whose computed future value equals
            // the entered fv.
            result = solveRate (fv, new Callable<Double> ()
            {
            @Override
            public Double call ()
                {
                return Fin.computeFutureValue ();
                }
            }

            );
            }
        else
            { // Simple Interest
            // Simple interest solved directly from the future value formula fv = −((1 + rate × n)
            // × pv + payAmt × n).
            result = -((fv + payAmt * numPeriods + pv) / (pv * numPeriods));
            }

        rate = result;

        // The field keeps the raw result; only the returned value is normalised.
        return normalizeValue (rate);
        }

    /**
     * Number of periods that balances the TVM fields at the current rate.
     */
    public double computeNper ()
        {
        double result;

        if (rate == 0.0)
            {
            // At a zero rate the payments simply add up to −(pv + fv).
            result = -((pv + fv) / payAmt);
            }
        else if (calcState.compounding == 1)
            {
            double tp = (calcState.paymentTiming == 0) ? (rate + 1.0) : 1.0;
            // Closed form from the compound annuity. Example, end mode: pv 1000, payAmt −88.85,
            // rate 0.01 and fv 0 give ln(88.85 / 78.85) / ln 1.01 ≈ 12. A ratio that is zero or
            // negative gives NaN.
            result = Math.log ((payAmt * tp - fv * rate) / (payAmt * tp + pv * rate)) / Math.log (rate + 1.0); // divide by ln of 1+r
            }
        else
            { // Simple Interest
            // From fv = −(1 + rate × n) × pv − payAmt × n, as in computeFutureValue.
            double perPeriod = payAmt + rate * pv;
            result = -((pv + fv) / perPeriod);
            }

        return normalizeValue (result);
        }

    /**
     * Same animation as pulseView, for a Button.
     */
    public void pulseButton (int viewID)
        {
        // Bounce: scale Y 1 to 0 and back to acknowledge the new value
        AnimationSet as = new AnimationSet (false);
        ScaleAnimation wa = new ScaleAnimation (1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
        double duration = calcState.animationScale * 300;
        wa.setDuration ((int) (duration * 0.5));
        wa.setRepeatCount (1);
        wa.setRepeatMode (Animation.REVERSE);
        as.addAnimation (wa);
        as.setInterpolator (new OvershootInterpolator (1.5f));
        findViewById (viewID).startAnimation (as);
        }

    /**
     * Runnable that refreshDataTable posts to the ScrollView; when it runs, it scrolls to the
     * bottom edge of the table.
     */
    public class ScrollToBottom implements Runnable
        {
        public ScrollView view;

        public View content;

        public ScrollToBottom (ScrollView view, View content)
            {
            this.view = view;
            this.content = content;
            }

        @Override
        public void run ()
            {
            view.scrollTo (0, content.getBottom ());
            }
        }

    }
