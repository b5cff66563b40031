/*
 * Shows a small keypad screen for editing one value from a financial or statistics form. onCreate
 * reads the "variable" extra into the static editedField. It then loads the matching Fin or Util
 * value into the X register calcState.stack[0]: rates and coupons as fractions tagged with display
 * format 601, dates tagged 501. The keypad methods pass fixed button codes to the inherited
 * handleButton. MiniDone writes the X value back into the Fin field chosen by the same
 * editedField, turning percentages into fractions and display units back into stored units, while
 * MiniCancel closes without writing. calcState.miniActive is set while the screen is open and
 * cleared on Done, Cancel and destroy.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Mini extends Main {
    /**
     * Set from the intent in onCreate and read again by MiniDone and MiniCancel; being static, it
     * holds the code of the most recently created screen. It is either an R.id of a form field or
     * one of the literal codes 100, 101 or 102.
     */
    public static int editedField;

    // button codes for the keypad buttons starting at Mini01_Mem, in id order
    public static int[] buttonCodes = {155, 17, 18, 19,
            204, 205, 52,
            14, 15, 16,
            203, 103, 101,
            11, 12, 13, 202,
            185, 10, 51, 50, 201, 65};

    //regular number buttons are using call to standard handleButton function.
    public void Mini0(View v) {
        // Digits map to codes 10 through 19, so each MiniN method passes 10 + N.
        handleButton(10);
    }
    public void Mini1(View v) {
        handleButton(11);
    }
    public void Mini2(View v) {
        handleButton(12);
    }
    public void Mini3(View v) {
        handleButton(13);
    }
    public void Mini4(View v) {
        handleButton(14);
    }
    public void Mini5(View v) {
        handleButton(15);
    }
    public void Mini6(View v) {
        handleButton(16);
    }
    public void Mini7(View v) {
        handleButton(17);
    }
    public void Mini8(View v) {
        handleButton(18);
    }
    public void Mini9(View v) {
        handleButton(19);
    }
    public void MiniDot(View v) {
        handleButton(51);
    }
    public void MiniCHS(View v) {
        handleButton(50);
    }
    public void MiniEEX(View v) {
        handleButton(52);
    }
    public void MiniClr(View v) {
        handleButton(185);
    }
    /**
     * Fields with no case in the switch below, such as the statistics results, IRRnpvval,
     * IRRirrval and Bond16Accr, are loaded by onCreate but never written back.
     */
    public void MiniDone(View v) {
        // finish() does not stop this method, so the write-back below still runs. RESULT_OK
        // tells the caller that a value was entered; Cancel and Back leave RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
        // Cleared here as well as in onDestroy, so the flag drops as soon as Done is pressed,
        // before the activity is torn down.
        calcState.miniActive = false;
        if(calcState.animationEnabled) {
            animationOn = true;
            commitValue();
        }
        // This first redraw happens before the switch, so it shows the value as typed; the redraw
        // at the end shows it after any percent conversion.
        updateXDisplay("");
        refreshDisplays();
        updateDisplay("", 0);

        // The same opMode value 370 is also set at the end of onCreate and in onActivityResult.
        calcState.opMode = 370;
        switch(editedField){
            // Code 102 is not an R.id: the value becomes calcState.baseAmount and is tagged with
            // the currency format currencyIndex + 660, so index 2 gives format 662.
            case 102:
                calcState.baseAmount = calcState.stack[0].value;
                calcState.stack[0].displayFormat = calcState.currencyIndex + 660;
                break;
            case R.id.BrPtPriceVal:
                // The break-even selection is cleared only when it points at the button paired
                // with this value field, BrPtPrice for BrPtPriceVal and likewise in the next four
                // cases; any other selection is kept.
                if(Fin.selectedBreakEvenButtonId == R.id.BrPtPrice) {
                    Fin.selectedBreakEvenButtonId = 0;
                }
                Fin.price = calcState.stack[0].value;
                break;
            case R.id.BrPtUnitsVal:
                if(Fin.selectedBreakEvenButtonId == R.id.BrPtUnits) {
                    Fin.selectedBreakEvenButtonId = 0;
                }
                Fin.units = calcState.stack[0].value;
                break;
            case R.id.BrPtFixVal:
                if(Fin.selectedBreakEvenButtonId == R.id.BrPtFix) {
                    Fin.selectedBreakEvenButtonId = 0;
                }
                Fin.fc = calcState.stack[0].value;
                break;
            case R.id.BrPtVarVal:
                if(Fin.selectedBreakEvenButtonId == R.id.BrPtVar) {
                    Fin.selectedBreakEvenButtonId = 0;
                }
                Fin.vc = calcState.stack[0].value;
                break;
            case R.id.BrPtProfitVal:
                if(Fin.selectedBreakEvenButtonId == R.id.BrPtProfit) {
                    Fin.selectedBreakEvenButtonId = 0;
                }
                Fin.profit = calcState.stack[0].value;
                break;
            //---------------

            case R.id.IRRperval:
                // Only the period count is stored in this case; Fin.rate keeps its previous value.
                Fin.periodsPerYear = calcState.stack[0].value;
                break;
            case R.id.IRRrateval:
                // Format 601 means the register still holds a fraction, as onCreate tagged it. Any
                // other format means the number is read as a percent, so 5 is stored as 0.05. The
                // same test recurs in each rate case below.
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                calcState.stack[0].displayFormat = 601;
                Fin.annualRate = calcState.stack[0].value;
                // The annual rate is split into a per-period rate: 0.12 with 12 periods per year
                // gives 0.01 with simple interest or about 0.009489 compounded.
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            //-----------
            case R.id.Rate02_1val:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                Fin.annualRate = calcState.stack[0].value;
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            //-----------
            case R.id.Bond06Coup:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                Fin.coupon = calcState.stack[0].value;
                break;
            case R.id.Bond02SDate:
                Fin.settlementDate = calcState.stack[0].value;
                break;
            case R.id.Bond04MDate:
                Fin.maturityDate = calcState.stack[0].value;
                break;
            case R.id.Bond08Redem:
                Fin.redemptionValue = calcState.stack[0].value;
                break;
            case R.id.Bond12Price:
                Fin.bondPrice = calcState.stack[0].value;
                break;
            case R.id.Bond14Par:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                // onCreate showed bondPrice / redemptionValue, so multiplying restores a price:
                // 0.98 against a redemption value of 100 stores 98.
                Fin.bondPrice = calcState.stack[0].value * Fin.redemptionValue;
                break;
            case R.id.Bond18Total:
                // onCreate showed bondPrice + accrInt, so subtracting the accrued interest
                // recovers the clean price: a total of 101.5 with 1.5 accrued stores 100.
                Fin.bondPrice = calcState.stack[0].value - Fin.accrInt;
                break;
            case R.id.Bond10Yield:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                Fin.ytm = calcState.stack[0].value;
                break;
            //-----------
            case R.id.TVM02PVval:
                Fin.pv = calcState.stack[0].value;
                // As with the break-even fields, the TVM selection is cleared only when it is the
                // button paired with this value field.
                if(Fin.selectedTvmButtonId == R.id.TVM01PV) {
                    Fin.selectedTvmButtonId = 0;
                }
                break;
            case R.id.TVM08PMTval:
                if(Fin.selectedTvmButtonId == R.id.TVM07PMT) {
                    Fin.selectedTvmButtonId = 0;
                }
                Fin.payAmt = calcState.stack[0].value;
                break;
            case R.id.TVM04FVval:
                if(Fin.selectedTvmButtonId == R.id.TVM03FV) {
                    Fin.selectedTvmButtonId = 0;
                }
                Fin.fv = calcState.stack[0].value;
                break;
            case R.id.TVM10nval:
                if(Fin.selectedTvmButtonId == R.id.TVM09n) {
                    Fin.selectedTvmButtonId = 0;
                }
                // onCreate showed the term in years, numPeriods / periodsPerYear, so it is scaled
                // back to periods: 5 years at 12 per year stores 60.
                Fin.numPeriods = calcState.stack[0].value * Fin.periodsPerYear;
                break;
            case R.id.TVM06iYrval:
                if(Fin.selectedTvmButtonId == R.id.TVM05iYr) {
                    Fin.selectedTvmButtonId = 0;
                }
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                Fin.annualRate = calcState.stack[0].value;
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            case R.id.TVM12pYrval:
                Fin.periodsPerYear = calcState.stack[0].value;
                // A new periods-per-year count re-derives Fin.rate from the unchanged annual rate.
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            case R.id.Rate12_dval:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                // This field holds a per-day rate. computeInterest over Fin.daysPerYear turns it
                // back into an annual rate, undoing the periodRate call that filled the field in
                // onCreate.
                Fin.annualRate = computeInterest(calcState.stack[0].value, Fin.daysPerYear);
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            case R.id.Rate04_2val:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                // This field holds the rate per half-year, and computeInterest with 2 undoes
                // onCreate's periodRate(annualRate, 2). For example, 0.05 compounded gives 1.05^2
                // - 1 = 0.1025, and 0.05 simple gives 0.10.
                Fin.annualRate = computeInterest(calcState.stack[0].value, 2);
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            case R.id.Rate06_4val:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                // This is the quarterly form of the same round trip; the next two cases repeat it
                // with 6 and 12 periods.
                Fin.annualRate = computeInterest(calcState.stack[0].value, 4);
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            case R.id.Rate08_6val:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                Fin.annualRate = computeInterest(calcState.stack[0].value, 6);
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
            case R.id.Rate10_12val:
                if(calcState.stack[0].displayFormat != 601) { //convert percent to decimal
                    calcState.stack[0].value /= 100;
                }
                Fin.annualRate = computeInterest(calcState.stack[0].value, 12);
                Fin.rate = periodRate(Fin.annualRate, Fin.periodsPerYear);
                break;
        }
        // animationOn is forced on for the final redraw whatever calcState.animationEnabled holds,
        // unlike the guarded step above.
        animationOn = true;
        updateXDisplay("");
        refreshDisplays();
        updateDisplay("", 0);
    }

    // compound rate when interestType is 1, simple rate otherwise
    public double computeInterest(double i, double n) {
        // Gives the rate over n sub-periods from the rate for one. Compounding gives (1 + i)^n -
        // 1, so 0.01 over 12 is about 0.126825; any other interestType multiplies, giving 0.12. It
        // is the inverse of periodRate for the same n.
        if(calcState.interestType == 1) {
            return Math.pow(1 + i, n) - 1;
        }
        else {
            return i * n;
        }
    }

    /**
     * Splits rate a over n periods, as (1 + a)^(1/n) - 1 when interestType is 1 and as a / n
     * otherwise; 0.1025 over 2 gives 0.05 compounded. Because n is a double, 1/n is floating-point
     * division, so a fractional root is taken.
     */
    public double periodRate(double a, double n) {
        if(calcState.interestType == 1) {
            return Math.pow(1 + a, 1/n) - 1;
        }
        else {
            return a / n;
        }
    }


    public void MiniMEM(View v) {
        // Opens the memory screen with request code 9, the code onActivityResult checks before
        // redrawing.
        Intent memoryIntent = new Intent(getBaseContext(), Memory.class);
        memoryIntent.putExtra("Screen", "Mem");
        startActivityForResult(memoryIntent, 9);
    }
    public void MiniCancel(View v){
        // For codes 100 and 101 the sign of the first entry of Util.selectedPos or Fin.currentCell
        // is flipped, and flipping twice restores it; MiniDone leaves both entries untouched. No
        // Fin value is written on cancel.
        if(editedField == 100) {
            Util.selectedPos[0] = -Util.selectedPos[0];
        }
        if(editedField == 101) {
            Fin.currentCell[0] = -Fin.currentCell[0];
        }
        calcState.miniActive = false;
        finish();
    }
    public void MiniAdd(View v) {
        handleButton(201);
    }
    public void MiniSub(View v) {
        handleButton(202);
    }
    public void MiniMul(View v) {
        handleButton(203);
    }
    public void MiniDiv(View v) {
        handleButton(204);
    }
    public void MiniInv(View v){ handleButton(205); }
    public void MiniEnt(View v) {
        // Orientation 0 sends code 101 and any other orientation sends 102, the same codes
        // onResume draws on this button.
        if(calcState.orientation == 0) {
            handleButton(101);
        }
        else {
            handleButton(102); //enter
        }
    }
    public void Minixy(View v) {
        // As with Enter, the code follows the orientation: 121 for 0, 103 otherwise, matching
        // onResume's drawing.
        if(calcState.orientation == 0) {
            handleButton(121);
        }
        else {
            handleButton(103);
        }
    }
    public void MiniBck(View v) {
        handleButton(65);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9 is the one MiniMEM uses. The result code is not checked, so the displays
        // are redrawn whether or not the memory screen returned a value.
        if (requestCode == 9){
            if(calcState.animationEnabled) {
                animationOn = true;
            }
            updateXDisplay("");
            refreshDisplays();
            updateDisplay("", 0);
            calcState.opMode = 370;
        }
    }

    /**
     * Builds the keypad screen, then preloads the X register from the field named by the
     * "variable" extra. Stored units become display units on the way: per-period rates turn
     * annual, periods turn into years, and the price becomes a fraction of redemption.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mini);
        calcState.miniActive = true;
        View figure = findViewById(R.id.MiniLayout);
        figure.setBackgroundColor(colorMain);
        // secondaryView, an inherited field, is pointed at this screen's root view; onResume sets
        // it again.
        secondaryView = figure.getRootView();

        if(calcState.orientation == 0) {
            buildStackTable();
            final View dispTable = findViewById(R.id.MainDisplayView);
            dispTable.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so it runs only once. It then pins the
                    // display to its measured height, so making MainDispTable visible afterwards
                    // cannot change that height.
                    dispTable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int h = dispTable.getHeight();
                    dispTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));

                    View table = findViewById(R.id.MainDispTable);
                    table.setVisibility(View.VISIBLE);
                }
            });
            setStackVisibility(View.VISIBLE, View.GONE);
        }
        else {
            setStackVisibility(View.GONE, View.VISIBLE);
        }
        Intent intent = getIntent();
        // A missing extra gives 0, which matches no case, so the register keeps whatever value it
        // already held.
        editedField = intent.getIntExtra("variable", 0);

        switch(editedField) {
            case R.id.BrPtUnitsVal:
                calcState.stack[0].value = Fin.units;
                break;
            case R.id.BrPtPriceVal:
                calcState.stack[0].value = Fin.price;
                break;
            case R.id.BrPtFixVal:
                calcState.stack[0].value = Fin.fc;
                break;
            case R.id.BrPtVarVal:
                calcState.stack[0].value = Fin.vc;
                break;
            case R.id.BrPtProfitVal:
                calcState.stack[0].value = Fin.profit;
                break;
            //---------------
            case R.id.IRRnpvval:
                calcState.stack[0].value = Fin.irrNPV;
                break;
            case R.id.IRRirrval:
                // Fin.irrIRR and Fin.rate are per-period rates; computeInterest shows them as
                // annual rates, so 0.01 at 12 per year shows 0.12 simple or about 0.1268
                // compounded.
                calcState.stack[0].value = computeInterest(Fin.irrIRR, Fin.periodsPerYear);
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.IRRrateval:
                calcState.stack[0].value = computeInterest(Fin.rate, Fin.periodsPerYear);
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.IRRperval:
            case R.id.TVM12pYrval:
                calcState.stack[0].value = Fin.periodsPerYear;
                break;
            //-----------
            case R.id.Rate02_1val:
            case R.id.TVM06iYrval:
                // The annual rate is shown directly, as a fraction tagged 601.
                calcState.stack[0].value = Fin.annualRate;
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.Rate04_2val:
                // The annual rate is shown as the rate per half-year. The later cases do the same
                // for 4, 6, 12 and Fin.daysPerYear periods, and MiniDone reverses each one with
                // computeInterest.
                calcState.stack[0].value = periodRate(Fin.annualRate, 2);
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.Rate06_4val:
                calcState.stack[0].value = periodRate(Fin.annualRate, 4);
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.Rate08_6val:
                calcState.stack[0].value = periodRate(Fin.annualRate, 6);
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.Rate10_12val:
                calcState.stack[0].value = periodRate(Fin.annualRate, 12);
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.Rate12_dval:
                calcState.stack[0].value = periodRate(Fin.annualRate, Fin.daysPerYear);
                calcState.stack[0].displayFormat = 601;
                break;
            //------------
            case R.id.TVM10nval:
                // The term is shown in years: 60 periods at 12 per year shows 5, and MiniDone
                // multiplies back.
                calcState.stack[0].value = Fin.numPeriods / Fin.periodsPerYear;
                break;
            case R.id.TVM04FVval:
                calcState.stack[0].value = Fin.fv;
                break;
            case 102:
                // For code 102 the register's value is kept and only retagged with the currency
                // format.
                calcState.stack[0].displayFormat = calcState.currencyIndex + 660;
                break;
            case R.id.TVM02PVval:
                calcState.stack[0].value = Fin.pv;
                break;
            case R.id.TVM08PMTval:
                calcState.stack[0].value = Fin.payAmt;
                break;
                //------------
            case R.id.Bond06Coup:
                calcState.stack[0].value = Fin.coupon;  // a fraction: format 601 shows it as a percent
                calcState.stack[0].displayFormat = 601;
                break;
            case R.id.Bond14Par:
                // The price is shown as a fraction of the redemption value: 98 against 100 shows
                // 0.98 in format 601.
                calcState.stack[0].value = Fin.bondPrice / Fin.redemptionValue;
                calcState.stack[0].displayFormat = 601;
                // Opening the par, price or total field sets Fin.solveForYield to true, and
                // opening the yield field sets it false. This happens on open, so the flag stays
                // even if the user then cancels.
                Fin.solveForYield = true;
                break;
            case R.id.Bond10Yield:
                calcState.stack[0].value = Fin.ytm;
                calcState.stack[0].displayFormat = 601;
                Fin.solveForYield = false;
                break;
            case R.id.Bond08Redem:
                calcState.stack[0].value = Fin.redemptionValue;
                break;
            case R.id.Bond12Price:
                calcState.stack[0].value = Fin.bondPrice;
                Fin.solveForYield = true;
                break;
            case R.id.Bond02SDate:
                calcState.stack[0].value = Fin.settlementDate;
                // Dates are tagged with display format 501, here and for the maturity date below.
                calcState.stack[0].displayFormat = 501;
                break;
            case R.id.Bond04MDate:
                calcState.stack[0].value = Fin.maturityDate;
                calcState.stack[0].displayFormat = 501;
                break;
            case R.id.Bond16Accr:
                calcState.stack[0].value = Fin.accrInt;
                break;
            case R.id.Bond18Total:
                calcState.stack[0].value = Fin.bondPrice + Fin.accrInt;
                Fin.solveForYield = true;
                break;

            // STATISTICS
            case R.id.Stat02n:
                // The statistics results are only loaded; MiniDone has no case for them, so edits
                // to these are not stored back.
                calcState.stack[0].value = Util.countN;
                break;
            case R.id.Stat04Meanx:
                calcState.stack[0].value = Util.meanX;
                break;
            case R.id.Stat06Sumx:
                calcState.stack[0].value = Util.sumX;
                break;
            case R.id.Stat08Sumx2:
                calcState.stack[0].value = Util.sumX2;
                break;
            case R.id.Stat10WMeanx:
                calcState.stack[0].value = Util.weightedMeanX;
                break;
            case R.id.Stat12StdDevx:
                calcState.stack[0].value = Util.stdDevX;
                break;
            case R.id.Stat14Variancex:
                calcState.stack[0].value = Util.varianceX;
                break;
            case R.id.Stat16Minx:
                calcState.stack[0].value = Util.minX;
                break;
            case R.id.Stat18Maxx:
                calcState.stack[0].value = Util.maxX;
                break;
            case R.id.Stat20Meany:
                calcState.stack[0].value = Util.meanY;
                break;
            case R.id.Stat22Sumy:
                calcState.stack[0].value = Util.sumY;
                break;
            case R.id.Stat24Sumy2:
                calcState.stack[0].value = Util.sumY2;
                break;
            case R.id.Stat26WMeany:
                calcState.stack[0].value = Util.weightedMeanY;
                break;
            case R.id.Stat28StdDevy:
                calcState.stack[0].value = Util.stdDevY;
                break;
            case R.id.Stat30Variancey:
                calcState.stack[0].value = Util.varianceY;
                break;
            case R.id.Stat32Miny:
                calcState.stack[0].value = Util.minY;
                break;
            case R.id.Stat34Maxy:
                calcState.stack[0].value = Util.maxY;
                break;
            case R.id.Stat36Sumxy:
                calcState.stack[0].value = Util.sumXY;
                break;
            case R.id.Stat38R:
                calcState.stack[0].value = Util.correlationR;
                break;
            case R.id.Stat40A:
                calcState.stack[0].value = Util.regressionA;
                break;
            case R.id.Stat42B:
                calcState.stack[0].value = Util.regressionB;
                break;
            case R.id.Stat44X:
                calcState.stack[0].value = Util.inverseX;
                break;
            case R.id.Stat46Y:
                calcState.stack[0].value = Util.predictedY;
                break;
        }
        if(calcState.animationEnabled) {
            animationOn = true;
        }
        // The X register's auxValue is reset to 0 for every code, including unknown ones.
        calcState.stack[0].auxValue = 0;
        updateXDisplay("");
        refreshDisplays();
        // Nothing in this class clears animationOn, so it may already be true. When it is, the
        // plain form of the loaded value is appended to displayText before the display update.
        if(animationOn) {
            displayText += toPlainString(calcState.stack[0]);
        }
        updateDisplay("", 0);
        calcState.opMode = 370;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, as well as in onCreate.
        calcState.miniActive = true;

        // One square LayoutParams object is shared by every keypad button; the Enter key gets its
        // own below.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(keySize, keySize);
        // The ids from Mini01_Mem to Mini23_Bck must be consecutive and in buttonCodes order,
        // since the loop steps ids by one and indexes the array by offset. Mini01_Mem draws code
        // 155, and the next three draw 17, 18 and 19.
        for (int id = R.id.Mini01_Mem; id <= R.id.Mini23_Bck; id++) {
            Button btn = findViewById(id);
            btn.setOnTouchListener(releaseTouchListener);
            btn.setLayoutParams(lp);
            drawButton(buttonCodes[id - R.id.Mini01_Mem], btn, getButtonThemeId());
        }

        // The dot key, drawn with 51 by the loop, is redrawn with 99 for a comma separator or 51
        // for a point; any other separator keeps the loop's drawing.
        if(calcState.decimalSeparator == ',') {
            Button bdot = findViewById(R.id.Mini20_Dot);
            drawButton(99, bdot, 0);
        }
        else if(calcState.decimalSeparator == '.'){
            Button bdot = findViewById(R.id.Mini20_Dot);
            drawButton(51, bdot, 0);
        }
        // Enter & xy
        final LinearLayout.LayoutParams ent = new LinearLayout.LayoutParams(keySize, keySize * 2);
        Button ebtn = findViewById(R.id.Mini13_Ent);
        // Enter is given double height after the loop, replacing the shared square params.
        ebtn.setLayoutParams(ent);

        // Enter and x-y are redrawn to match MiniEnt and Minixy. They get 101 and 121 in
        // orientation 0, and 102 and 103 otherwise, overriding the loop's 101 and 103.
        if(calcState.orientation == 0) {
            drawButton(101, ebtn, 0);
            ebtn = findViewById(R.id.Mini12_xy);
            drawButton(121, ebtn, 0);
        }
        else {
            drawButton(102, ebtn, 0);
            ebtn = findViewById(R.id.Mini12_xy);
            drawButton(103, ebtn, 0);
        }

        // The Cancel and Done ids must also be consecutive. These use pressTouchListener rather
        // than the keypad's releaseTouchListener, and they take displayTextSize, not
        // buttonTextSize.
        for (int id = R.id.MiniCancel; id <= R.id.MiniDone; id++) {
            Button btn = findViewById(id);
            btn.setOnTouchListener(pressTouchListener);
            btn.setBackgroundColor(Color.WHITE);
            btn.setAllCaps(false);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        }

        TextView textX = findViewById(R.id.textViewX);
        textX.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
        textX.setBackgroundColor(Color.WHITE);

        secondaryView = textX.getRootView();

        TextView textY = findViewById(R.id.textViewY);
        textY.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
        textY.setBackgroundColor(Color.WHITE);

        View layout = findViewById(R.id.MiniButtons);
        layout.setBackgroundColor(Color.WHITE);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The flag is also cleared here, so it drops when the activity ends without Done or
        // Cancel.
        calcState.miniActive = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
