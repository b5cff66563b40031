/*
 * Fills the statistics data table with three points through its editor, then checks count, mean
 * and the linear fit on the Stat screen. It solves for Y from X and for X from Y, and then for X
 * under the x³ model. It then checks that the table survives a restart, that deleting a row closes
 * the gap, that reset empties the table, and that appending stops at six rows with a message.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatTest extends AppTest {

    private Util openStat() {
        shadowOf(main).clickMenuItem(R.id.mStat);
        return next(main, Util.class).get();
    }

    private static int rows(Util table) {
        return ((TableLayout) table.findViewById(R.id.DataTable)).getChildCount();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theDataTableFeedsTheLinearModel() {
        startMain();
        Util stat = openStat();
        stat.findViewById(R.id.StatEdDB).performClick();
        // The editor is a second Util. lastStarted is saved before it opens and put back after it
        // is destroyed, so the steps that follow see the value held before the editor.
        ActivityController<Util> editor = next(stat, Util.class);
        Activity editing = lastStarted;
        Util table = editor.get();
        String[][] data = {{"1", "2"}, {"2", "4"}, {"3", "6"}};
        for (int i = 0; i < data.length; i++) {
            table.findViewById(R.id.DBApp).performClick();
            // Row i's cells are found by the tags "X" + i and "Y" + i.
            typeInto(table, table.dataTable.findViewWithTag("X" + i), data[i][0], "Done");
            typeInto(table, table.dataTable.findViewWithTag("Y" + i), data[i][1], "Done");
        }
        editor.pause().stop().destroy();
        lastStarted = editing;
        returnTo(stat);
        // The points (1,2), (2,4) and (3,6) lie on y = 2x, giving n 3, mean x 2, B 2, A 0 and R 1.
        assertEquals("3", text(stat, R.id.Stat02n));
        assertEquals("2", text(stat, R.id.Stat04Meanx));
        assertEquals("2", text(stat, R.id.Stat42B));
        assertEquals("0", text(stat, R.id.Stat40A));
        assertEquals("1", text(stat, R.id.Stat38R));
        typeInto(stat, R.id.Stat44X, "1", "0", "Done");
        // With y = 2x, an X of 10 gives a Y of 20, and a Y of 7 gives an X of 3.5.
        assertEquals("20", text(stat, R.id.Stat46Y));
        typeInto(stat, R.id.Stat46Y, "7", "Done");
        assertEquals("3.5", text(stat, R.id.Stat44X));
        // x³ model: a negative (y - a) / b has a real cube root.
        ((Spinner) stat.findViewById(R.id.Stat_Spinner)).setSelection(5);
        idle();
        // Refitted on x³ = 1, 8, 27 against y = 2, 4, 6, b is 52/362 and a is 4 − 12b ≈ 2.276. A Y
        // of −100 then gives x³ = (−100 − a)/b ≈ −712.
        typeInto(stat, R.id.Stat46Y, "1", "0", "0", "CHS", "Done");
        assertEquals(-712, Math.pow(Util.inverseX, 3), 1e-6);

        restart();
        stat = openStat();
        assertEquals("3", text(stat, R.id.Stat02n));
        stat.findViewById(R.id.StatEdDB).performClick();
        table = next(stat, Util.class).get();
        // Tapping the view tagged "1" and confirming removes the second row. The old third row,
        // with x 3, now carries the tag X1.
        table.dataTable.findViewWithTag("1").performClick();
        confirm();
        assertEquals(2, rows(table));
        assertEquals("3", ((TextView) table.dataTable.findViewWithTag("X1")).getText().toString());
        table.findViewById(R.id.DBReset).performClick();
        confirm();
        assertEquals(0, rows(table));
        // Seven appends after the reset leave six rows, and the last one brings up the IABStatMsg
        // dialog.
        for (int i = 0; i < 7; i++) {
            table.findViewById(R.id.DBApp).performClick();
        }
        assertEquals(6, rows(table));
        assertEquals(stat.getString(R.string.IABStatMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
