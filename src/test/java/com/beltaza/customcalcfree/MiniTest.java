/*
 * Tests the Mini keypad. Its buttons must carry Main.labels for Mini.buttonCodes, and its Mem
 * button must open the memory screen. Values typed through it must land in the worksheet fields
 * that opened it and in Fin's static values. Done with nothing typed keeps a value, and Cancel
 * leaves the earlier value in place.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MiniTest extends AppTest {

    @Test
    public void typedValuesGoBackIntoTheFieldsThatOpenedMini() {
        startMain();
        Mini keypad = Robolectric.buildActivity(Mini.class, new Intent().putExtra("variable", 0)).setup().get();
        for (int i = 0; i < Mini.buttonCodes.length; i++) {
            // Caption i is read from Mini01_Mem + i, so the keypad's button ids must run one after
            // another.
            assertEquals(Main.labels[Mini.buttonCodes[i]], text(keypad, R.id.Mini01_Mem + i));
        }
        keypad.findViewById(R.id.Mini01_Mem).performClick();
        assertEquals("Mem", shadowOf(keypad).getNextStartedActivity().getStringExtra("Screen"));

        shadowOf(main).clickMenuItem(R.id.mWTVM);
        Fin tvm = next(main, Fin.class).get();
        typeInto(tvm, R.id.TVM02PVval, "1", "0", "0", "0", "Done");
        assertEquals(1000, Fin.pv, 0);
        assertEquals("1000", text(tvm, R.id.TVM02PVval));
        // A rate typed as 5 is kept as 0.05 and shown as "5%".
        typeInto(tvm, R.id.TVM06iYrval, "5", "Done");
        assertEquals(0.05, Fin.annualRate, 1e-12);
        assertEquals("5%", text(tvm, R.id.TVM06iYrval));
        typeInto(tvm, R.id.TVM10nval, "3", "0", "Done");
        // Typing 30 sets numPeriods to 360, twelve times the entry.
        assertEquals(360, Fin.numPeriods, 1e-9);
        typeInto(tvm, R.id.TVM02PVval, "9", "Cancel");
        assertEquals(1000, Fin.pv, 0);

        shadowOf(main).clickMenuItem(R.id.mWBond);
        Fin bond = next(main, Fin.class).get();
        typeInto(bond, R.id.Bond06Coup, "6", "Done");
        // A second Done with nothing typed must keep 0.06 rather than clear the coupon.
        typeInto(bond, R.id.Bond06Coup, "Done");
        assertEquals(0.06, Fin.coupon, 1e-12);
        assertEquals("6%", text(bond, R.id.Bond06Coup));
        typeInto(bond, R.id.Bond10Yield, "5", "Done");
        typeInto(bond, R.id.Bond10Yield, "Done");
        assertEquals(0.05, Fin.ytm, 1e-12);
    }
}
