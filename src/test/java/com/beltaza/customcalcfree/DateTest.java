/*
 * Checks the date picker screen in three ways. A date converts to a stored value and back
 * unchanged, a picked date goes into X and shows as a date, and the bond worksheet takes its
 * settlement date from the same picker. The first pick overload presses DATE on the calculator,
 * between a pause and a resume. The second drives a picker that is already started, sets the date
 * only when three numbers are given, and taps the buttons in order.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTest extends AppTest {

    /** Presses DATE and taps buttons of the date picker, after choosing the date if one is given. */
    private DatePicker pick(int[] buttons, int... date) {
        mainController.pause();
        press("DATE");
        DatePicker view = pick(next(main, DateSel.class), buttons, date);
        mainController.resume();
        return view;
    }

    private DatePicker pick(ActivityController<DateSel> picker, int[] buttons, int... date) {
        DatePicker view = picker.get().findViewById(R.id.datePicker1);
        // With no date given, the picker keeps the date it opened with, and the Cancel step below
        // relies on that.
        if (date.length == 3) view.updateDate(date[0], date[1], date[2]);
        for (int button : buttons) {
            picker.get().findViewById(button).performClick();
        }
        picker.pause().stop().destroy();
        return view;
    }

    @Test
    public void thePickedDateGoesIntoXAndShowsAsADate() {
        startMain();
        Calendar march15 = new GregorianCalendar(2024, Calendar.MARCH, 15);
        double value = Main.calendarToValue(march15);
        Calendar back = main.toCalendar(value);
        assertEquals(2024, back.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, back.get(Calendar.MONTH));
        assertEquals(15, back.get(Calendar.DAY_OF_MONTH));

        press("7");
        // Picking a date lifts the 7 typed before it into Y.
        pick(new int[]{R.id.Day04Done}, 2024, Calendar.MARCH, 15);
        assertEquals(main.formatDate(value), x());
        assertEquals("Mar 15, 2024", x());
        assertEquals("7", y());

        // Reopened and left with Cancel, the picker shows the date held in X, and X stays
        // unchanged.
        DatePicker reopened = pick(new int[]{R.id.Day01Cancel});
        assertEquals(2024, reopened.getYear());
        assertEquals(15, reopened.getDayOfMonth());
        assertEquals("Mar 15, 2024", x());
        pick(new int[]{R.id.Day02Today, R.id.Day04Done});
        assertEquals(main.formatDate(Main.calendarToValue(Calendar.getInstance())), x());

        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.mWBond);
        Fin bond = next(main, Fin.class).get();
        bond.findViewById(R.id.Bond02SDate).performClick();
        pick(next(bond, DateSel.class), new int[]{R.id.Day04Done}, 2024, Calendar.SEPTEMBER, 15);
        // The picker's result goes back to the worksheet, which stores it in the static
        // Fin.settlementDate.
        returnTo(bond);
        assertEquals(Main.calendarToValue(new GregorianCalendar(2024, Calendar.SEPTEMBER, 15)), Fin.settlementDate, 0);
        assertEquals("Sep 15, 2024", text(bond, R.id.Bond02SDate));
    }
}
