/*
 * Runs two statistics screens in one activity: an editor for a table of X/Y pairs stored through
 * FinanceHelper, and a results screen that fits one of six regression models to those pairs and
 * predicts Y from X or X from Y. The intent extra "Screen" decides which screen onResume builds.
 * showDbEditor wires rebuildTable and the delete and edit cell listeners, while showStatScreen
 * wires the model spinner and updateStatViews. Values are typed in the Mini activity, handed over
 * and read back through calcState.stack[0], and onActivityResult routes each answer by request
 * code: 10 for a cell edit, 11 for a prediction input, 14 for a return from the editor. Every
 * computed statistic lives in static fields shared across instances; computeStatistics fills them
 * and the view and prediction code reads them.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import java.util.ArrayList;

import unnamed.FinanceHelper;

public class Util extends Main {
    /**
     * Cell being edited. Index 0 is the row's position in rows and index 1 is the column inside
     * that row list (1 for X, 2 for Y). editCellListener sets it, and onActivityResult and
     * updateRow read it back.
     */
    public static int[] selectedPos = { 0, 0 };
    /**
     * Regression model picked in the spinner, 0 to 5, matching the formulas in computePredictedY:
     * 0 y=A+Bx, 1 y=A+B·ln x, 2 y=A·B^x, 3 y=A·x^B, 4 y=A+Bx², 5 y=A+Bx³.
     */
    public static int statType = 0;
    /**
     * Number of data rows, held as a double so the divisions in computeStatistics stay floating
     * point. rebuildTable also sets it, and appRow reads it for the row limit.
     */
    public static double countN = 0.0;
    /**
     * These sums, and the min, max, mean and variance fields, hold values after the model's
     * transform in computeStatistics rather than the raw entries; for model 1, sumX is the sum of
     * ln x.
     */
    public static double sumX = 0.0;
    public static double sumX2 = 0.0;
    public static double meanX = 0.0;
    public static double minX = 0.0;
    public static double maxX = 0.0;
    public static double weightedMeanX = 0.0;
    public static double stdDevX = 0.0;
    public static double varianceX = 0.0;
    public static double sumY = 0.0;
    public static double sumY2 = 0.0;
    public static double meanY = 0.0;
    public static double minY = 0.0;
    public static double maxY = 0.0;
    public static double weightedMeanY = 0.0;
    public static double stdDevY = 0.0;
    public static double varianceY = 0.0;
    public static double sumXY = 0.0;
    /**
     * A and B of the chosen model. For models 2 and 3 they are already converted back from the log
     * fit.
     */
    public static double regressionA = 0.0;
    public static double regressionB = 0.0;
    /**
     * Pearson r of the transformed pairs. Partway through computeStatistics this field briefly
     * holds Sxx before the final value is written.
     */
    public static double correlationR = 0.0;
    /**
     * X side of the prediction pair shown in Stat44X, either typed by the user or solved from
     * predictedY.
     */
    public static double inverseX = 0.0;
    /**
     * Y side of the prediction pair shown in Stat46Y, either typed by the user or computed from
     * inverseX.
     */
    public static double predictedY = 0.0;
    /**
     * Snapshot from dbHelper.getRows(). Each inner list holds the row id at index 0 (parsed as a
     * long), X at index 1 and Y at index 2. rebuildTable and computeStatistics both reload it, so
     * position i here is on-screen row i+1.
     */
    public static ArrayList<ArrayList<Object>> rows;
    public static FinanceHelper dbHelper;
    /**
     * Tag of the number cell of the row now highlighted for deletion, which is the row index as a
     * string. It is null when nothing is highlighted, and rebuildTable resets it.
     */
    public static String selectedTag = null;
    public TableLayout dataTable;
    /**
     * Id of the stat view whose value is being typed in Mini. pressStatVal sets it so request 11
     * knows whether X or Y came back.
     */
    public int pendingViewId = 0;
    //delete buttons on left of table
    public View.OnClickListener deleteRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the previous highlight first keeps at most one row blue. The three cells of
            // a row are found by tag: the number cell carries the bare index, such as "3", and the
            // value cells carry "X3" and "Y3". A char plus a String concatenates into that String
            // tag.
            AlertDialog alert;
            AlertDialog.Builder builder;

            if (selectedTag != null) {
                TextView rowView = dataTable.findViewWithTag(selectedTag);
                rowView.setBackgroundColor(Color.WHITE);
                rowView = dataTable.findViewWithTag('X' + selectedTag);
                rowView.setBackgroundColor(Color.WHITE);
                rowView = dataTable.findViewWithTag('Y' + selectedTag);
                rowView.setBackgroundColor(Color.WHITE);
            }

            // Records the tapped row as the selection and parses its index. The dialog shows the
            // index one-based, so tag "3" reads as row 4.
            final int currentrow = Integer.parseInt(selectedTag = (String) v.getTag());

            v.setBackgroundColor(0xFF33B5E5);
            TextView rowView = dataTable.findViewWithTag('X' + selectedTag);
            rowView.setBackgroundColor(0xFF33B5E5);
            rowView = dataTable.findViewWithTag('Y' + selectedTag);
            rowView.setBackgroundColor(0xFF33B5E5);

            builder = new AlertDialog.Builder(
                    Util.this.context, AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(R.string.ConfDel).setMessage(
                    Util.this.getResources().getString(
                            R.string.ConfDelRow)
                            + (currentrow + 1)).setCancelable(true)
                    .setPositiveButton(R.string.Delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // The stored id at index 0 of the rows entry picks the record
                                    // to delete, not the on-screen position, so the right record
                                    // goes even after earlier deletions renumbered the table.
                                    try {
                                        Util.dbHelper.deleteRow(Long
                                                .parseLong(rows.get(
                                                        Integer.parseInt(selectedTag)).get(0)
                                                        .toString()));
                                    } catch (Exception ex) {
                                        showMessage(Util.this.context,
                                                "Delete Row"
                                                        + Long.parseLong(rows.get(
                                                        Integer.parseInt(selectedTag)).get(0)
                                                        .toString()) + " Error", Toast.LENGTH_LONG);
                                        Log.e("Delete Error", ex.toString());
                                    }

                                    dialog.cancel();
                                    // Rebuilding reloads rows, renumbers every tag and clears
                                    // selectedTag, so no highlight remains.
                                    Util.refreshTable(Util.this);
                                }
                            })
                    .setNegativeButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // On cancel the row turns white again but selectedTag stays
                                    // set; the next tap on any row clears that row again before
                                    // highlighting.
                                    dialog.cancel();
                                    if (selectedTag != null) {
                                        TextView rowView = dataTable.findViewWithTag(selectedTag);
                                        rowView.setBackgroundColor(Color.WHITE);
                                        rowView = dataTable.findViewWithTag('X' + selectedTag);
                                        rowView.setBackgroundColor(Color.WHITE);
                                        rowView = dataTable.findViewWithTag('Y' + selectedTag);
                                        rowView.setBackgroundColor(Color.WHITE);
                                    }
                                }
                            });
            alert = builder.create();
            alert.show();

        }
    };
    //edit cell listener
    public View.OnClickListener editCellListener = new Button.OnClickListener() {

        // The tag's first letter picks the column and the rest is the row index, so "Y2" gives
        // selectedPos {2, 2}. The cell's value goes into calcState.stack[0] for Mini to show, and
        // request code 10 brings the edited value back to onActivityResult. The tapped cell stays
        // blue until the table is rebuilt.
        @Override
        public void onClick(View MyButton) {
            MyButton.setBackgroundColor(0xFF33B5E5);

            prepareConstant();
            String tagstring = (String) MyButton.getTag();

            selectedPos[0] = Integer.parseInt(tagstring.substring(1));
            if (tagstring.indexOf("X") == 0) {
                selectedPos[1] = 1;
            } else if (tagstring.indexOf("Y") == 0) {
                selectedPos[1] = 2;
            }

            String cellValue = rows.get(selectedPos[0]).get(selectedPos[1]).toString();
            calcState.stack[0].value = parseNumber(cellValue);
            calcState.stack[0].auxValue = 0.0;

            Intent i = new Intent(Util.this, Mini.class);
            i.putExtra("variable", 100);
            Util.this.startActivityForResult(i, 10);
        }
    };

    /**
     * Static entry points that take the activity explicitly; the dialog and spinner callbacks call
     * them with Util.this.
     */
    public static void refreshPrediction(Util util) {
        util.computePredictedY();
    }

    public static void refreshStats(Util util) {
        util.updateStatViews();
    }

    public static void refreshTable(Util util) {
        util.rebuildTable();
    }

    public void StatDone(View view) {
        finish();
    }

    public void StatEdDB(View view) {
        // Opens a second instance of this activity on the editor screen. Request 14 makes
        // onActivityResult here recompute the stats on return, picking up any edited rows.
        Intent i = new Intent(Util.this, Util.class);
        i.putExtra("Screen", "DBEdit");
        Util.this.startActivityForResult(i, 14);
    }

    public void appRow(View view) {
        // Package names containing "free" stop at six rows unless calcState.pro is set.
        if (countN >= 6 && !Main.calcState.pro) {
            if (getPackageName().contains("fr" + "ee")) {
                showStatDialog();
                return;
            }
        }

        try {
            // New rows start at 0.00 for both X and Y. rebuildTable then shows them and scrolls
            // the table to its bottom.
            dbHelper.addRow("0.00", "0.00");
            rebuildTable();
        } catch (Exception e) {
            showMessage(getBaseContext(), "Add new Row Error", Toast.LENGTH_LONG);
        }
    }

    public void dbDone(View view) {
        finish();
    }

    public void dbReset(View view) {
        AlertDialog alert;
        AlertDialog.Builder builder;

        // Asks before wiping every stored row. On confirm, deleteAll runs and the table is rebuilt
        // empty; a toast appears if the delete throws.
        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.ConfDel).setMessage(R.string.ConfDelAll).setCancelable(true).setPositiveButton(R.string.Delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Util.dbHelper.deleteAll();
                        } catch (Exception ex) {
                            showMessage(Util.this.getBaseContext(), "Delete Table Error", Toast.LENGTH_LONG);
                        }

                        dialog.cancel();
                        Util.refreshTable(Util.this);
                    }
                }).setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on these screens.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // viewID names the view to pulse after a request 11 result. It stays 0 when pendingViewId
        // matches neither stat view, and then nothing pulses.
        int viewID = 0;
        switch (requestCode) {
            case 10:
                // Builds a fresh row list instead of changing the old one: the id is kept, the
                // edited column is replaced by the value Mini left in calcState.stack[0], and the
                // other column is copied. Row {7, 1.5, 2} with X edited to 3 becomes {7, 3, 2};
                // updateRow then stores it and redraws. A negative row index only redraws.
                if (selectedPos[0] >= 0) {
                    ArrayList<Object> nthrow = new ArrayList<>();
                    nthrow.add(rows.get(selectedPos[0]).get(0));

                    if (selectedPos[1] == 1) {
                        nthrow.add(calcState.stack[0].value);
                        nthrow.add(rows.get(selectedPos[0]).get(2));
                    } else {
                        nthrow.add(rows.get(selectedPos[0]).get(1));
                        nthrow.add(calcState.stack[0].value);
                    }

                    rows.set(selectedPos[0], nthrow);
                    updateRow();
                } else {
                    rebuildTable();
                }
                break;

            // When X is entered, Y is predicted from the current model; when Y is entered, X is
            // solved by inverting the model. With linear A=0, B=2 and Y=10, X=(10−0)/2=5.
            case 11:
                if (pendingViewId == R.id.Stat44X) {
                    inverseX = calcState.stack[0].value;
                    computePredictedY();
                    viewID = R.id.Stat46Y;
                } else if (pendingViewId == R.id.Stat46Y) {
                    predictedY = calcState.stack[0].value;
                    if (statType == 0) {
                        inverseX = normalizeValue((predictedY - regressionA) / regressionB);
                    } else if (statType == 1) {
                        inverseX = normalizeValue(Math.pow(Math.exp(predictedY - regressionA), 1 / regressionB));
                    } else if (statType == 2) {
                        // Inverse of y=A·B^x: x=(ln y−ln A)/ln B.
                        inverseX = normalizeValue((Math.log(predictedY) - Math.log(regressionA)) / Math.log(regressionB));
                    } else if (statType == 3) {
                        // Inverse of y=A·x^B: x=e^((ln y−ln A)/B).
                        inverseX = normalizeValue(Math.exp((Math.log(predictedY) - Math.log(regressionA)) / regressionB));
                    } else if (statType == 4) {
                        // Inverse of y=A+Bx² keeps only the positive root. Model 5 uses cbrt,
                        // which keeps the sign.
                        inverseX = normalizeValue(Math.pow(((predictedY - regressionA) / regressionB), 0.5));
                    } else if (statType == 5) {
                        inverseX = normalizeValue(Math.cbrt((predictedY - regressionA) / regressionB));
                    }

                    viewID = R.id.Stat44X;
                }

                // Both fields are redrawn whichever side was entered, so the typed value and the
                // derived one appear together; only the derived one then pulses.
                TextView tvView;
                tvView = findViewById(R.id.Stat44X);
                tvView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
                tvView.setText(htmlToSpannable(formatDecimal(inverseX)), BufferType.SPANNABLE);

                tvView = findViewById(R.id.Stat46Y);
                tvView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
                tvView.setText(htmlToSpannable(formatDecimal(predictedY)), BufferType.SPANNABLE);

                if (viewID > 0) {
                    pulseView(viewID);
                }
                break;

            case 14:
                // Back from the editor screen: recompute from the possibly changed rows and
                // redraw.
                updateStatViews();
                break;

            // Passes result 999 up to this activity's caller before finishing. A Util started from
            // StatEdDB that ends with 999 therefore makes its parent Util end the same way.
            case 999:
                setResult(999);
                finish();
                break;
        }
        // Each result is shown in place: the onResume that follows keeps the screen, since a
        // rebuild would reset the model to linear and the prediction to 0.
        lastResult = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResume switches on this value each time the activity returns to the front. After
        // onActivityResult it is empty, so the screen that shows the result is not rebuilt.
        lastResult = getIntent().getStringExtra("Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Matching ignores case, so "dbedit" also opens the editor. "Exit" finishes at once.
        if (lastResult.equalsIgnoreCase("DBEdit")) {
            showDbEditor();
        } else if (lastResult.equalsIgnoreCase("Stat")) {
            showStatScreen();
        } else if (lastResult.equalsIgnoreCase("Exit")) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Plays a short collapse and reopen on the view with id nID to draw the eye to a newly derived
     * value.
     */
    public void pulseView(int nID) {
        AnimationSet animationSet = new AnimationSet(false);
        // Scales height from 1 to 0 around the view's vertical centre. One repeat in REVERSE mode
        // collapses the view and then reopens it.
        ScaleAnimation scl = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F);
        // Each half lasts 150 ms times animationScale, e.g. 300 ms in total at speed 1.
        scl.setDuration((int) (calcState.animationScale * 300 * 0.5));
        scl.setRepeatCount(1);
        scl.setRepeatMode(Animation.REVERSE);
        animationSet.addAnimation(scl);
        animationSet.setInterpolator(new OvershootInterpolator(1.5F));
        findViewById(nID).startAnimation(animationSet);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void showDbEditor() {
        // Builds the data editor: sizes the buttons and column headers, creates a helper, then
        // draws the table. dataTable must be found before rebuildTable, which clears and refills
        // it. Both databaseName assignments come before FinanceHelper is constructed.
        Main.databaseName = "CustomCalcStat";

        setContentView(R.layout.dbedit);
        setTitle(R.string.DBEdTitle);
        Button buttonView;

        buttonView = findViewById(R.id.DBReset);
        buttonView.setOnTouchListener(pressTouchListener);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

        buttonView = findViewById(R.id.DBApp);
        buttonView.setOnTouchListener(pressTouchListener);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

        buttonView = findViewById(R.id.DBDone);
        buttonView.setOnTouchListener(pressTouchListener);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

        TextView tvView;

        tvView = findViewById(R.id.dbNum);
        tvView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonScale);

        tvView = findViewById(R.id.dbX);
        tvView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

        tvView = findViewById(R.id.dbY);
        tvView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

        Main.databaseName = "CustomCalcStat";

        // A new helper is made each time this screen is shown, and it replaces the shared static
        // one used by every static caller.
        dbHelper = new FinanceHelper(this);

        dataTable = findViewById(R.id.DataTable);
        rebuildTable();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showStatScreen() {
        // Builds the results screen. A fresh helper supplies the rows, and the model is reset to
        // linear each time the screen is shown.
        Main.databaseName = "CustomCalcStat";

        setContentView(R.layout.stat);
        setTitle(R.string.WStat);

        TextView tvView;
        // Sizes every view whose id lies between Stat01nT and Stat46Y. This depends on those ids
        // being consecutive integers that all name TextViews in the stat layout.
        for (int nVal = R.id.Stat01nT; nVal <= R.id.Stat46Y; nVal++) {
            tvView = findViewById(nVal);
            tvView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        }

        Button buttonView;

        buttonView = findViewById(R.id.StatEdDB);
        buttonView.setOnTouchListener(pressTouchListener);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

        buttonView = findViewById(R.id.StatDone);
        buttonView.setOnTouchListener(pressTouchListener);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);

        Util.statType = 0;

        Main.databaseName = "CustomCalcStat";
        Util.dbHelper = new FinanceHelper(this);

        Spinner statSpinner = findViewById(R.id.Stat_Spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.StatArray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statSpinner.setAdapter(adapter);

        AdapterView.OnItemSelectedListener modelSelect = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Changing the model resets the X input to 0 and refits A and B first, so the
                // prediction uses the new model. Then every value is redrawn; updateStatViews
                // refits once more from the stored rows.
                Util.statType = position;
                Util.inverseX = 0;
                Util.this.computeStatistics();
                Util.refreshPrediction(Util.this);
                Util.refreshStats(Util.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        statSpinner.setOnItemSelectedListener(modelSelect);

        updateStatViews();
    }

    /**
     * Evaluates the chosen model at inverseX. Linear with A=0, B=2 and X=5 gives Y=10; model 3
     * with A=2, B=3 and X=2 gives 2·2³=16. A statType outside 0 to 5 leaves predictedY unchanged.
     */
    public final void computePredictedY() {
        if (statType == 0) {
            predictedY = normalizeValue(regressionA + regressionB * inverseX);
        } else if (statType == 1) {
            predictedY = normalizeValue(regressionA + regressionB * Math.log(inverseX));
        } else if (statType == 2) {
            predictedY = normalizeValue(regressionA * Math.pow(regressionB, inverseX));
        } else if (statType == 3) {
            predictedY = normalizeValue(regressionA * Math.pow(inverseX, regressionB));
        } else if (statType == 4) {
            predictedY = normalizeValue((regressionA + regressionB * Math.pow(inverseX, 2)));
        } else if (statType == 5) {
            predictedY = normalizeValue((regressionA + regressionB * Math.pow(inverseX, 3)));
        }
    }

    public void computeStatistics() {
        // Reloads the rows and refits them. Each pair is first transformed so the model becomes a
        // straight line: ln x for models 1 and 3, ln y for 2 and 3, x² for 4, x³ for 5. The min,
        // max, means, sums and variances therefore describe the transformed values.
        rows = dbHelper.getRows();
        countN = rows.size();
        sumX = 0.0;
        sumY = 0.0;
        sumX2 = 0.0;
        sumY2 = 0.0;
        sumXY = 0.0;

        // Infinite start values let the first row set both the min and the max. With no rows they
        // stay infinite.
        minX = Double.POSITIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;

        maxX = Double.NEGATIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < countN; i++) {
            double x = parseNumber(rows.get(i).get(1).toString());
            double y = parseNumber(rows.get(i).get(2).toString());

            if (statType > 0) {
                if ((statType == 1) || (statType == 3)) {
                    x = Math.log(x);
                }

                if ((statType == 2) || (statType == 3)) {
                    y = Math.log(y);
                } else if (statType == 4) {
                    x = Math.pow(x, 2);
                } else if (statType == 5) {
                    x = Math.pow(x, 3);
                }
            }

            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);

            sumX += x;
            sumX2 += (x * x);
            sumY += y;
            sumY2 += (y * y);
            sumXY += (x * y);
        }

        // The weighted means use the other variable as the weight, so weightedMeanX = Σxy/Σy.
        // Variance uses the sample form (n·Σx²−(Σx)²)/(n(n−1)). For (1,2),(2,4),(3,6): n=3, Σx=6
        // and Σx²=14 give varianceX=(42−36)/6=1, and weightedMeanX=28/12≈2.33.
        meanX = sumX / countN;
        meanY = sumY / countN;
        weightedMeanX = sumXY / sumY;
        weightedMeanY = sumXY / sumX;
        varianceX = (countN * sumX2 - Math.pow(sumX, 2)) / (countN * (countN - 1));
        varianceY = (countN * sumY2 - Math.pow(sumY, 2)) / (countN * (countN - 1));
        stdDevX = Math.sqrt(varianceX);
        stdDevY = Math.sqrt(varianceY);
        // temp is Sxy = Σxy − ΣxΣy/n, and correlationR holds Sxx = Σx² − (Σx)²/n for the moment. B
        // = Sxy/Sxx and A = meanY − B·meanX. For the points above, Sxy=28−24=4 and Sxx=14−12=2, so
        // B=2 and A=4−2·2=0.
        double temp = sumXY - ((sumX * sumY) / countN);
        correlationR = sumX2 - ((Math.pow(sumX, 2)) / countN);
        regressionB = normalizeValue(temp / correlationR);
        regressionA = normalizeValue(meanY - regressionB * meanX);

        // Model 2 was fitted as ln y = ln A + x·ln B, so both coefficients are exponentiated.
        // Model 3 was fitted as ln y = ln A + B·ln x, so only A is.
        if (statType == 2) {
            regressionB = normalizeValue(Math.exp(regressionB));
        }

        if ((statType == 2) || (statType == 3)) {
            regressionA = normalizeValue(Math.exp(regressionA));
        }

        // r = Sxy/√(Sxx·Syy) reads the Sxx still held in correlationR, so this line must stay
        // after the slope is computed. For the points above, Syy=56−48=8 and r=4/√16=1.
        correlationR = temp / Math.sqrt(correlationR * (sumY2 - ((Math.pow(sumY, 2)) / countN)));
    }

    public void pressStatVal(View MyButton) {
        // The view id is kept for onActivityResult and also passed to Mini as "variable". Request
        // 11 routes the answer to the prediction code.
        pendingViewId = MyButton.getId();
        Intent i = new Intent(Util.this, Mini.class);
        i.putExtra("variable", pendingViewId);
        startActivityForResult(i, 11);
    }

    public final void updateStatViews() {
        // Refits first, so every shown value reflects the stored rows and the current model.
        // inverseX and predictedY are shown as they stand, not recomputed.
        computeStatistics();

        TextView tvView;

        tvView = findViewById(R.id.Stat02n);
        tvView.setText(htmlToSpannable(formatDecimal(countN)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat06Sumx);
        tvView.setText(htmlToSpannable(formatDecimal(sumX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat08Sumx2);
        tvView.setText(htmlToSpannable(formatDecimal(sumX2)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat22Sumy);
        tvView.setText(htmlToSpannable(formatDecimal(sumY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat24Sumy2);
        tvView.setText(htmlToSpannable(formatDecimal(sumY2)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat04Meanx);
        tvView.setText(htmlToSpannable(formatDecimal(meanX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat20Meany);
        tvView.setText(htmlToSpannable(formatDecimal(meanY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat16Minx);
        tvView.setText(htmlToSpannable(formatDecimal(minX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat18Maxx);
        tvView.setText(htmlToSpannable(formatDecimal(maxX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat32Miny);
        tvView.setText(htmlToSpannable(formatDecimal(minY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat34Maxy);
        tvView.setText(htmlToSpannable(formatDecimal(maxY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat10WMeanx);
        tvView.setText(htmlToSpannable(formatDecimal(weightedMeanX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat26WMeany);
        tvView.setText(htmlToSpannable(formatDecimal(weightedMeanY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat12StdDevx);
        tvView.setText(htmlToSpannable(formatDecimal(stdDevX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat28StdDevy);
        tvView.setText(htmlToSpannable(formatDecimal(stdDevY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat14Variancex);
        tvView.setText(htmlToSpannable(formatDecimal(varianceX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat30Variancey);
        tvView.setText(htmlToSpannable(formatDecimal(varianceY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat36Sumxy);
        tvView.setText(htmlToSpannable(formatDecimal(sumXY)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat38R);
        tvView.setText(htmlToSpannable(formatDecimal(correlationR)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat40A);
        tvView.setText(htmlToSpannable(formatDecimal(regressionA)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat42B);
        tvView.setText(htmlToSpannable(formatDecimal(regressionB)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat44X);
        tvView.setText(htmlToSpannable(formatDecimal(inverseX)), BufferType.SPANNABLE);

        tvView = findViewById(R.id.Stat46Y);
        tvView.setText(htmlToSpannable(formatDecimal(predictedY)), BufferType.SPANNABLE);
    }

    public final void updateRow() {
        // Writes the edited row back under its id, with X and Y as strings, then redraws from
        // storage. On failure a toast names the row id.
        try {
            dbHelper.updateRow(
                    Long.parseLong(rows.get(selectedPos[0]).get(0)
                            .toString()), rows.get(selectedPos[0]).get(1)
                            .toString(), rows.get(selectedPos[0]).get(2).toString());

            rebuildTable();
        } catch (Exception ex) {
            showMessage(getBaseContext(), "Update Row"
                    + Long.parseLong(rows.get(selectedPos[0]).get(0)
                    .toString()) + "Error", Toast.LENGTH_LONG);
        }
    }

    public final void rebuildTable() {
        // The old views are discarded, so any highlight goes with them, and selectedTag is cleared
        // to match.
        selectedTag = null;
        while (dataTable.getChildCount() > 0) {
            dataTable.removeViewAt(0);
        }

        rows = dbHelper.getRows();
        countN = rows.size();

        // Each table row has three cells weighted 8:20:20: the one-based row number, which opens
        // the delete dialog, then the X and Y values, which open the editor. The number cell's tag
        // is the zero-based index, and the value cells' tags are that index prefixed with X or Y.
        for (int i = 0; i < rows.size(); i++) {
            TableRow row = new TableRow(this); // create new row
            TextView td1;

            row.setPadding(0, 1, 1, 1);
            // The grey row background shows through the one-pixel padding and margins as grid
            // lines between the white cells.
            row.setBackgroundColor(Color.rgb(178, 178, 178));

            td1 = new TextView(this);
            TableRow.LayoutParams params1 = new TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 8.0f);

            params1.setMargins(1, 0, 1, 0);

            td1.setBackgroundColor(Color.WHITE);
            td1.setLayoutParams(params1);
            td1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonScale);
            td1.setGravity(Gravity.CENTER);
            td1.setText(String.valueOf(i + 1));
            td1.setTag(String.valueOf(i));
            td1.setClickable(true);
            td1.setOnClickListener(deleteRowListener);

            row.addView(td1);

            td1 = new TextView(this);
            TableRow.LayoutParams params2 = new TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 20.0f);
            params2.setMargins(1, 0, 0, 0);

            td1.setBackgroundColor(Color.WHITE);
            td1.setLayoutParams(params2);
            td1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            td1.setGravity(Gravity.CENTER);
            td1.setText(htmlToSpannable(formatDecimal(parseNumber(rows.get(i).get(1).toString()))), BufferType.SPANNABLE);
            td1.setTag("X" + String.valueOf(i));
            td1.setClickable(true);
            td1.setOnClickListener(editCellListener);
            td1.setMaxLines(1);

            row.addView(td1);

            td1 = new TextView(this);
            TableRow.LayoutParams params3 = new TableRow.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 20.0f);
            params3.setMargins(1, 0, 0, 0);

            td1.setLayoutParams(params3);
            td1.setBackgroundColor(Color.WHITE);
            td1.setGravity(Gravity.CENTER);
            td1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Main.displayTextSize);
            td1.setText(htmlToSpannable(formatDecimal(parseNumber(rows.get(i).get(2).toString()))), BufferType.SPANNABLE);
            td1.setTag("Y" + String.valueOf(i));
            td1.setClickable(true);
            td1.setOnClickListener(editCellListener);
            td1.setMaxLines(1);

            row.addView(td1);

            dataTable.addView(row);
        }

        ScrollView sv = findViewById(R.id.scrollView1);
        // Posted rather than run at once, so the scroll happens after the new rows have been laid
        // out and getBottom includes them.
        sv.post(new ScrollToBottom(sv, dataTable));
    }

    /**
     * Runnable that scrolls sv so its top sits at target's bottom edge. ScrollView clamps that to
     * the furthest position it can reach, which leaves the last rows in view.
     */
    public class ScrollToBottom implements Runnable {
        public ScrollView sv;
        public View target;

        public ScrollToBottom(ScrollView scrollView, View targetView) {
            sv = scrollView;
            target = targetView;
        }

        @Override
        public void run() {
            sv.scrollTo(0, target.getBottom());
        }
    }
}
