/*
 * Checks that the calculator's first screen builds its four keyboards. Each key view's tag must
 * equal the matching entry of the key code arrays that Main returns, and each keyboard must show a
 * few known captions.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class MainTest extends AppTest {

    @Test
    public void startShowsTheFourKeyboardsWithTheirCaptions() {
        startMain();
        String[][] expected = {{"CLR", "ENTER", "MEM", "DATE"}, {"PV", "PMT", "i/Yr"}, {"Mem A", "Mem L"}, {"Length", "Mass"}};
        // Key i of a keyboard is reached as firstIds[k] + i, so this relies on each keyboard's key
        // ids running one after another from its first button.
        int[] firstIds = {R.id.MainBut00, R.id.Sh1Button00, R.id.Sh2Button00, R.id.Sh3Button00};
        int[][] codes = {main.getMainKeyCodes(), main.getSheet1Codes(), main.getSheet2Codes(), main.getSheet3Codes()};
        for (int k = 0; k < 4; k++) {
            // Captions are joined as |a|b|, so the contains check below matches whole captions
            // only, and "Mem" could not match inside "Mem A".
            StringBuilder captions = new StringBuilder("|");
            for (int i = 0; i < codes[k].length; i++) {
                TextView key = main.findViewById(firstIds[k] + i);
                assertEquals(codes[k][i], key.getTag());
                captions.append(key.getText()).append('|');
            }
            for (String caption : expected[k]) {
                assertEquals(caption, true, captions.toString().contains("|" + caption + "|"));
            }
        }
    }
}
