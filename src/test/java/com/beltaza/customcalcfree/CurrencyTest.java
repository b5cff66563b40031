/*
 * Exercises the currency screen. It checks that a typed amount converts across the rows, that a
 * row's code and rate can be edited through CurrEdit and survive a restart, and that online rates
 * come from a local stub service once a licence entry exists. Each row is read from a pair of
 * views counted up from NAME0, code first and amount second. update taps a button that starts a
 * fetch, confirms its dialog and waits for the toast that ends the fetch.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.Arrays;

import unnamed.Billing;
import unnamed.KeyEntry;
import unnamed.RateService;

public class CurrencyTest extends AppTest {
    private static final int NAME0 = 0x7f080045;

    private ActivityController<Currency> open() {
        shadowOf(main).clickMenuItem(R.id.mCurr);
        return next(main, Currency.class);
    }

    /**
     * Row 1, for example, reads views NAME0 + 2 and NAME0 + 3.
     */
    private static String row(Currency screen, int i) {
        return text(screen, NAME0 + 2 * i) + " " + text(screen, NAME0 + 2 * i + 1);
    }

    /** Taps button, says OK, and waits for the rate service's answer. */
    private void update(Activity screen, int button) throws InterruptedException {
        ShadowAlertDialog.reset();
        screen.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Toasts are cleared only after the dialog is confirmed, so the wait below ends on the
        // fetch's own toast.
        ShadowToast.reset();
        // The answer reaches the main looper later, so the loop sleeps and idles the looper,
        // giving up after 100 rounds of 50 ms, about 5 s.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rowsConvertTheTypedAmountAndRowsCanBeEdited() {
        startMain();
        // The EUR rate is set directly in the shared state before the screen opens, so 100 typed
        // into row 0 shows as 90 in row 1.
        Main.calcState.currencyRates[1] = 0.9;
        ActivityController<Currency> currency = open();
        Currency screen = currency.get();
        typeInto(screen, NAME0 + 1, "1", "0", "0", "Done");
        assertEquals("USD 100", row(screen, 0));
        assertEquals("EUR 90", row(screen, 1));

        screen.findViewById(NAME0 + 4).performClick();
        ActivityController<CurrEdit> edit = next(screen, CurrEdit.class);
        Activity editing = lastStarted;
        Spinner list = edit.get().findViewById(R.id.CurrEd03spin);
        String[] codes = edit.get().getResources().getStringArray(R.array.CurrArray);
        list.setSelection(Arrays.asList(codes).indexOf("GBP British pound"));
        idle();
        typeInto(edit.get(), R.id.CurrEd04Val, "0", ".", "8", "Done");
        edit.get().findViewById(R.id.CurrEd07Done).performClick();
        edit.pause().stop().destroy();
        // typeInto made Mini the last started screen, so lastStarted is set back to the editor;
        // this lets returnTo hand CurrEdit's result to the currency screen.
        lastStarted = editing;
        returnTo(screen);
        typeInto(screen, NAME0 + 1, "1", "0", "0", "Done");
        // With 100 typed again, the new GBP rate of 0.8 gives 80.
        assertEquals("GBP 80", row(screen, 2));

        // A new code without a rate asks for one, also after Mini was left with Cancel.
        screen.findViewById(NAME0 + 6).performClick();
        edit = next(screen, CurrEdit.class);
        list = edit.get().findViewById(R.id.CurrEd03spin);
        list.setSelection(Arrays.asList(codes).indexOf("NZD New Zealand dollar"));
        idle();
        edit.get().findViewById(R.id.CurrEd07Done).performClick();
        assertFalse(edit.get().isFinishing());
        typeInto(edit.get(), R.id.CurrEd04Val, "Cancel");
        edit.get().findViewById(R.id.CurrEd07Done).performClick();
        assertFalse(edit.get().isFinishing());
        assertEquals(edit.get().getString(R.string.CurrXRate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        edit.pause().stop().destroy();
        currency.pause().stop().destroy();

        restart();
        screen = open().get();
        typeInto(screen, NAME0 + 1, "1", "0", "0", "Done");
        // Both the EUR rate set directly in the state and the edited GBP row come back after a
        // restart, so both were saved.
        assertEquals("EUR 90", row(screen, 1));
        assertEquals("GBP 80", row(screen, 2));
    }

    @Test
    public void onlineRatesStayBehindTheLicenceAndComeFromTheService() throws Exception {
        // The stub answers from a file, and its port is read back from the server and written into
        // the preference the screen fetches from.
        HttpServer service = RateService.start(Path.of("stubs/rates.txt"), 0);
        try {
            startMain();
            Main.prefs.edit().putString("prefs_CurrServer", "http://127.0.0.1:" + service.getAddress().getPort()).apply();
            Currency screen = open().get();
            // Without a licence entry, the button only shows the subscribe message and keeps its
            // caption.
            screen.findViewById(R.id.Curr22_Update).performClick();
            assertEquals(screen.getString(R.string.SubscribeMsg),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals("Update rates", text(screen, R.id.Curr22_Update));

            // The entry carries the hash the screen builds for "compcs", and that entry lets
            // updates through.
            Billing.entries.add(new KeyEntry(screen.buildHashKey("compcs")));
            Main.labels[669] = "ZZZ";
            // With labels[669] set to "ZZZ" the fetch fails and the sorry toast shows. Row 1 keeps
            // 0.92, because the base amount defaults to 1 and so each row shows its rate. The
            // button returns in place of the progress view.
            update(screen, R.id.Curr22_Update);
            assertEquals(screen.getString(R.string.CurrSorry), ShadowToast.getTextOfLatestToast());
            assertEquals("EUR 0.92", row(screen, 1));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.Curr22_Update).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.Curr23_progress).getVisibility());

            // With "SEK" the fetch succeeds and fills the rows from the stub, and the caption then
            // starts with "Rates updated".
            Main.labels[669] = "SEK";
            update(screen, R.id.Curr22_Update);
            assertEquals(screen.getString(R.string.CurrAutoUpdated), ShadowToast.getTextOfLatestToast());
            assertEquals("SEK 10.6", row(screen, 9));
            assertEquals("GBP 0.79", row(screen, 3));
            assertTrue(text(screen, R.id.Curr22_Update).startsWith("Rates updated\n"));

            // A failed fetch gives the buttons back, on both screens.
            service.stop(0);
            update(screen, R.id.Curr22_Update);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.Curr22_Update).getVisibility());
            screen.findViewById(NAME0 + 2).performClick();
            CurrEdit edit = next(screen, CurrEdit.class).get();
            ((Spinner) edit.findViewById(R.id.CurrEd03spin)).setSelection(0);
            idle();
            // With the list's first entry chosen, Done on CurrEdit also fetches. When that fetch
            // fails, its toast begins with the sorry text and both buttons come back.
            update(edit, R.id.CurrEd07Done);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.CurrSorry)));
            assertEquals(View.VISIBLE, edit.findViewById(R.id.CurrEd05Cancel).getVisibility());
            assertEquals(View.VISIBLE, edit.findViewById(R.id.CurrEd07Done).getVisibility());
            assertEquals(View.GONE, edit.findViewById(R.id.CurrEd06progress).getVisibility());
        } finally {
            service.stop(0);
        }
    }
}
