package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CalculatorTest extends AppTest {

    @Test
    public void keysWorkTheStackAndTheStackSurvivesARestart() {
        startMain();
        press("1", "2", "ENTER", "3", "+");
        assertEquals("15", x());
        press("7", "ENTER", "2", "÷");
        assertEquals("3.5", x());
        press("2", "EEX", "3");
        assertEquals("2000", x());
        press("CLR", "5", "CHS");
        assertEquals("-5", x());
        press("CLR", "1", "2", "3", "⌫");
        assertEquals("12", x());
        press("CLR", "4", "ENTER", "5", "x↔y");
        assertEquals("4", x());
        assertEquals("5", y());

        restart();
        assertEquals("4", x());
        assertEquals("5", y());
        press("0", "1/x");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Division by zero"));
        assertEquals("0", x());
        assertEquals("4", y());
    }

    @Test
    public void entryRulesForLiftSignAndBackspace() {
        startMain();
        // After ENTER a digit overwrites X; after an operation it lifts the stack.
        press("6", "ENTER", "2", "×", "3");
        assertEquals("3", x());
        assertEquals("12", y());
        // CHS during an exponent changes the exponent's sign; ⌫ back to nothing leaves X 0 and
        // the next digit overwrites it.
        press("CLR", "5", "EEX", "2", "CHS");
        assertEquals(0.05, Main.calcState.stack[0].value, 1e-12);
        press("⌫", "⌫", "⌫", "⌫", "⌫", "7");
        assertEquals("7", x());
        assertEquals("0", y());
        // A division by zero keeps both operands.
        press("ENTER", "0", "÷");
        assertEquals("0", x());
        assertEquals("7", y());
        // Outside entry CHS negates X, and the decimal point starts "0.".
        press("CHS", ".", "5", "+");
        assertEquals("0.5", x());
    }
}
