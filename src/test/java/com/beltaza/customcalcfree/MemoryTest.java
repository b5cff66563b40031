/*
 * Drives the memory screen from the calculator. Values are stored, combined with X and recalled
 * through slot 0. A label typed into slot 0 becomes a key on Main, and both the value and the
 * label outlast a restart. Clearing the slots asks for confirmation first. Each visit pauses Main,
 * opens the screen with MEM and resumes Main once the screen has finished.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MemoryTest extends AppTest {

    /** Opens the memory screen, taps a slot and a function, and comes back when it closes. */
    private void memory(int... taps) {
        mainController.pause();
        press("MEM");
        ActivityController<Memory> screen = next(main, Memory.class);
        for (int id : taps) {
            screen.get().findViewById(id).performClick();
        }
        idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        returnTo(main);
        mainController.resume();
    }

    @Test
    public void slotsStoreRecallCombineAndKeepTheirLabels() {
        startMain();
        press("4", "2");
        // 42 is stored in slot 0 and then 8 is added to it, so recall gives 50.
        memory(R.id.Mem00StoA, R.id.Mem04Store);
        press("8");
        memory(R.id.Mem00StoA, R.id.Mem01StoA);
        memory(R.id.Mem00StoA, R.id.Mem03Recall);
        assertEquals("50", x());

        mainController.pause();
        press("MEM");
        ActivityController<Memory> screen = next(main, Memory.class);
        ((EditText) screen.get().findViewById(R.id.E00Memory)).setText("Rent");
        screen.get().findViewById(R.id.Mem08MRecall).performClick();
        screen.pause().stop().destroy();
        mainController.resume();
        assertEquals(107, key("Rent").getTag());

        // After the restart, the Rent key still recalls 50, so both the slot's value and its label
        // were kept.
        restart();
        press("CLR", "Rent");
        assertEquals("50", x());
        press("5");
        // The slot's 50 multiplied by 5 gives 250.
        memory(R.id.Mem00StoA, R.id.Mem02StoM);
        memory(R.id.Mem00StoA, R.id.Mem03Recall);
        assertEquals("250", x());
        press("5");
        // 250 divided by 5 is 50, and 5 subtracted from that leaves 45.
        memory(R.id.Mem00StoA, R.id.Mem06StoD);
        memory(R.id.Mem00StoA, R.id.Mem05StoS);
        memory(R.id.Mem00StoA, R.id.Mem03Recall);
        assertEquals("45", x());

        // CLR asks first; No keeps the slots, Yes empties them.
        mainController.pause();
        press("MEM");
        Memory clear = next(main, Memory.class).get();
        // No is tried before Yes, so the slot still holds 45 when Yes empties it. The same screen
        // serves both answers.
        for (int answer : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            clear.findViewById(R.id.Mem07Clr).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
            idle();
            assertEquals(answer == AlertDialog.BUTTON_NEGATIVE ? 45 : 0, Main.calcState.memories[0].value, 0);
        }
        assertEquals("0", text(clear, R.id.Mem00StoA));
    }
}
