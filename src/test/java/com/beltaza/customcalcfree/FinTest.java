/*
 * Checks the finance worksheets against worked figures: TVM, rate conversion, bond price, yield
 * and accrual, break-even units, and cash-flow NPV and IRR. It also checks the calculator keys
 * that drive the TVM sums. open sets Fix 2 on the shared state, so every figure shows two
 * decimals. Full-version choices are checked both ways: without a licence entry they show the
 * offer and keep their setting, and with a "pro" entry added before a restart they take effect.
 * Fin's fields are static, so tests set the bond dates directly and call updateBondViews.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unnamed.Billing;
import unnamed.KeyEntry;

public class FinTest extends AppTest {

    /** The calculator with Fix 2, and the worksheet of that menu item. */
    private Fin open(int menuItem) {
        // The calculator starts only once, so a test can open a second worksheet that shares its
        // state.
        if (main == null) startMain();
        Main.calcState.numFormat = 1;
        Main.calcState.decimals = 2;
        shadowOf(main).clickMenuItem(menuItem);
        return next(main, Fin.class).get();
    }

    private static String offer() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void tvmSolvesPaymentAndPeriods() {
        Fin tvm = open(R.id.mWTVM);
        typeInto(tvm, R.id.TVM02PVval, "1", "0", "0", "0", "Done");
        typeInto(tvm, R.id.TVM06iYrval, "1", "2", "Done");
        typeInto(tvm, R.id.TVM12pYrval, "1", "2", "Done");
        typeInto(tvm, R.id.TVM10nval, "1", "Done");
        typeInto(tvm, R.id.TVM04FVval, "0", "Done");
        tvm.findViewById(R.id.TVM07PMT).performClick();
        // The inputs are PV 1000 at 12% a year, 12 periods a year for 1 year, and fv 0. That gives
        // 1000 × 0.01 / (1 − 1.01^−12) = 88.85, shown negative, and solving for n gives 1 year
        // back.
        assertEquals("-88.85", text(tvm, R.id.TVM08PMTval));
        tvm.findViewById(R.id.TVM09n).performClick();
        assertEquals("1.00", text(tvm, R.id.TVM10nval));

        tvm.findViewById(R.id.TVM15RadioBeg).performClick();
        // Without a licence, the begin option shows the offer, timing stays 1 (end) and the end
        // button stays checked.
        assertEquals(tvm.getString(R.string.IABFinMsg), offer());
        assertEquals(1, Main.calcState.paymentTiming);
        assertTrue(((android.widget.RadioButton) tvm.findViewById(R.id.TVM16RadioEnd)).isChecked());

        tvm.findViewById(R.id.TVM07PMT).performClick();
        tvm.findViewById(R.id.TVM25Reset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A confirmed reset clears pv but keeps 12 periods a year and 1 year.
        assertEquals(0, Fin.pv, 0);
        assertEquals("12.00", text(tvm, R.id.TVM12pYrval));
        assertEquals("1.00", text(tvm, R.id.TVM10nval));
        assertEquals("0.00", text(tvm, R.id.TVM08PMTval));

        // At a zero rate the payments alone make up pv and fv.
        typeInto(tvm, R.id.TVM02PVval, "1", "2", "0", "0", "Done");
        // 1200 over 12 periods with fv 0 gives −1200 / 12 = −100.
        assertEquals("-100.00", text(tvm, R.id.TVM08PMTval));
        // No rate grows a payment-free pv into an fv of the same sign.
        typeInto(tvm, R.id.TVM08PMTval, "0", "Done");
        typeInto(tvm, R.id.TVM04FVval, "1", "2", "0", "0", "Done");
        tvm.findViewById(R.id.TVM05iYr).performClick();
        assertEquals("NaN%", text(tvm, R.id.TVM06iYrval));
        // Simple interest: the periods count the interest on pv.
        tvm.findViewById(R.id.TVM23RadioSimp).performClick();
        typeInto(tvm, R.id.TVM06iYrval, "1", "2", "Done");
        typeInto(tvm, R.id.TVM08PMTval, "1", "0", "CHS", "Done");
        typeInto(tvm, R.id.TVM02PVval, "1", "0", "0", "0", "CHS", "Done");
        typeInto(tvm, R.id.TVM04FVval, "1", "2", "4", "0", "Done");
        tvm.findViewById(R.id.TVM09n).performClick();
        // 1000 at 12% simple interest earns 120 in a year, and 12 payments of 10 add another 120,
        // so the fv of 1240 is reached after 1 year.
        assertEquals("1.00", text(tvm, R.id.TVM10nval));
    }

    @Test
    public void beginModePaymentsGiveTheirPeriodsBack() {
        startMain();
        Billing.entries.add(new KeyEntry(main.buildHashKey("pro")));
        restart();
        Fin tvm = open(R.id.mWTVM);
        tvm.findViewById(R.id.TVM15RadioBeg).performClick();
        typeInto(tvm, R.id.TVM02PVval, "1", "0", "0", "0", "Done");
        typeInto(tvm, R.id.TVM06iYrval, "1", "2", "Done");
        tvm.findViewById(R.id.TVM07PMT).performClick();
        // Paying at the start of each period gives 88.85 / 1.01 = 87.97.
        assertEquals("-87.97", text(tvm, R.id.TVM08PMTval));
        tvm.findViewById(R.id.TVM09n).performClick();
        assertEquals("1.00", text(tvm, R.id.TVM10nval));
    }

    @Test
    public void interestRatesFollowTheAnnualRate() {
        Fin rates = open(R.id.mWInt);
        typeInto(rates, R.id.Rate02_1val, "1", "2", "Done");
        assertEquals("12.00%", text(rates, R.id.Rate02_1val));
        assertEquals("1.00%", text(rates, R.id.Rate10_12val));
        assertEquals("3.00%", text(rates, R.id.Rate06_4val));
        // 12% a year is 1% a month and 3% a quarter, and the daily rate of 12/365 is formatted the
        // way the worksheet formats decimals.
        assertEquals(rates.formatDecimal(12.0 / 365) + "%", text(rates, R.id.Rate12_dval));
        rates.findViewById(R.id.Rate22_Reset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Fin.rate, 0);
    }

    @Test
    public void bondPricesAndAccruesAndItsFullVersionChoicesStayBehindTheLicence() {
        // A TVM payment of 50 is typed first, and the check below shows that the bond sums leave
        // Fin.payAmt at 50.
        typeInto(open(R.id.mWTVM), R.id.TVM08PMTval, "5", "0", "Done");
        Fin bond = open(R.id.mWBond);
        // Settlement on a coupon date: a typed price gives back the yield that priced it.
        typeInto(bond, R.id.Bond06Coup, "5", "Done");
        typeInto(bond, R.id.Bond10Yield, "4", "Done");
        Fin.settlementDate = Main.calendarToValue(new GregorianCalendar(2025, Calendar.JANUARY, 10));
        Fin.maturityDate = Main.calendarToValue(new GregorianCalendar(2035, Calendar.JANUARY, 10));
        bond.updateBondViews();
        // This matches 10 annual coupons: 5 × (1 − 1.04^−10) / 0.04 + 100 × 1.04^−10 = 40.55 +
        // 67.56 = 108.11.
        assertEquals("108.11", text(bond, R.id.Bond12Price));
        assertEquals(50, Fin.payAmt, 0);
        typeInto(bond, R.id.Bond12Price, "1", "0", "8", ".", "1", "1", "Done");
        assertEquals("4.00%", text(bond, R.id.Bond10Yield));
        assertEquals("108.11", text(bond, R.id.Bond12Price));
        typeInto(bond, R.id.Bond12Price, "9", "5", "Done");
        // A price of 95 solves back to a yield of about 5.67%.
        assertEquals(0.056687, Fin.ytm, 0.0000005);

        typeInto(bond, R.id.Bond06Coup, "6", "Done");
        typeInto(bond, R.id.Bond10Yield, "6", "Done");
        Fin.settlementDate = Main.calendarToValue(new GregorianCalendar(2024, Calendar.SEPTEMBER, 15));
        Fin.maturityDate = Main.calendarToValue(new GregorianCalendar(2029, Calendar.SEPTEMBER, 15));
        bond.updateBondViews();
        assertEquals("100.00", text(bond, R.id.Bond12Price));
        // A coupon equal to the yield prices the bond at par, and on a coupon date nothing has
        // accrued.
        assertEquals("0.00", text(bond, R.id.Bond16Accr));
        ((Spinner) bond.findViewById(R.id.Bond_TermSpinner)).setSelection(1);
        idle();
        assertEquals(bond.getString(R.string.IABFinMsg), offer());
        // Without a licence, the term spinner shows the offer and bTerm stays 0.
        assertEquals(0, Fin.bTerm);

        bond.findViewById(R.id.Bond24Done).performClick();
        Billing.entries.add(new KeyEntry(main.buildHashKey("pro")));
        restart();
        bond = open(R.id.mWBond);
        ((Spinner) bond.findViewById(R.id.Bond_TermSpinner)).setSelection(1);
        ((Spinner) bond.findViewById(R.id.Bond_DaySpinner)).setSelection(1);
        idle();
        Fin.settlementDate = Main.calendarToValue(new GregorianCalendar(2024, Calendar.MARCH, 1));
        bond.updateBondViews();
        assertEquals("2.77", text(bond, R.id.Bond16Accr));
    }

    @Test
    public void breakEvenSolvesUnits() {
        Fin breakEven = open(R.id.mWBrPt);
        typeInto(breakEven, R.id.BrPtFixVal, "1", "0", "0", "0", "Done");
        typeInto(breakEven, R.id.BrPtVarVal, "6", "Done");
        typeInto(breakEven, R.id.BrPtPriceVal, "1", "0", "Done");
        typeInto(breakEven, R.id.BrPtProfitVal, "0", "Done");
        breakEven.findViewById(R.id.BrPtUnits).performClick();
        // Units at zero profit are 1000 / (10 − 6) = 250.
        assertEquals("250.00", text(breakEven, R.id.BrPtUnitsVal));
    }

    @Test
    public void cashFlowsGiveNpvAndIrrAndStayAfterARestart() {
        Fin flows = open(R.id.mWIRR);
        String[][] amounts = {{"1", "0", "0", "CHS"}, {"6", "0"}, {"6", "0"}};
        for (int i = 0; i < amounts.length; i++) {
            flows.findViewById(R.id.IRRnew).performClick();
            String[] keys = java.util.Arrays.copyOf(amounts[i], amounts[i].length + 1);
            keys[amounts[i].length] = "Done";
            // Each new row's amount field is found by its tag, "X" followed by the row index.
            typeInto(flows, flows.dataTable.findViewWithTag("X" + i), keys);
        }
        typeInto(flows, R.id.IRRperval, "1", "Done");
        typeInto(flows, R.id.IRRrateval, "1", "0", "Done");
        // At 10% per period, −100 + 60 / 1.1 + 60 / 1.21 = 4.13, and 13.07% is the rate that
        // brings this sum to zero.
        assertEquals("4.13", text(flows, R.id.IRRnpvval));
        assertEquals("13.07%", text(flows, R.id.IRRirrval));

        ShadowLog.clear();
        for (int i = 0; i < 4; i++) {
            flows.findViewById(R.id.IRRnew).performClick();
        }
        // After four more presses the table holds six children and the IRR offer shows, logged as
        // view_promotion. Accepting the offer logs begin_checkout and starts an activity for a
        // details link.
        assertEquals(6, ((TableLayout) flows.findViewById(R.id.IRRDataTable)).getChildCount());
        assertEquals(flows.getString(R.string.IABFinIRRMsg), offer());
        assertEquals("select_item view_promotion=FinanceIRR", ShadowLog.getLogsForTag("Analytics").get(0).msg);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("select_item begin_checkout=FinanceIRR", ShadowLog.getLogsForTag("Analytics").get(1).msg);
        assertTrue(shadowOf(flows).getNextStartedActivity().getDataString().contains("details?id=com.beltaza.customcalc&"));

        restart();
        flows = open(R.id.mWIRR);
        // The rows are back after a restart, so the cash flows were saved.
        assertEquals(6, ((TableLayout) flows.findViewById(R.id.IRRDataTable)).getChildCount());
    }

    @Test
    public void tvmKeysStoreAndAKeyAfterAnotherComputes() {
        startMain();
        Main.calcState.numFormat = 1;
        press("1", "0", "0", "0", "PV", "0", "FV", "1", "2", "i/Yr", "1", "2", "P/Yr", "1", "Yrs", "PMT");
        // Each number followed by a TVM key is stored under that key. PMT, pressed right after Yrs
        // with no number typed, computes the payment and shows it labelled in X.
        assertEquals("PMT= -88.85", x().trim());
        assertEquals(-88.85, Fin.payAmt, 0.005);
    }
}
