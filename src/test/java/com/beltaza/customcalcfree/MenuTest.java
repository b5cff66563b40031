/*
 * Walks through Main's options menu. Each listed item must start the named screen class with the
 * matching Screen extra. The support item sends a mail chooser, and the upgrade item shows a
 * dialog and writes an analytics log line. Reset to defaults changes the colour and the number
 * format only on Yes. A worksheet's menu must shrink to its own help item. A stored version that
 * differs makes the next start open WhatsNew once.
 */
package com.beltaza.customcalcfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MenuTest extends AppTest {

    private static void assertOpens(Activity from, Class<?> screen, String name) {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // start in order. If nothing was started, the intent is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra("Screen"));
    }

    private void answer(int button) {
        shadowOf(main).clickMenuItem(R.id.m060ResetDef);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void theCalculatorsMenuItemsOpenWhatTheyName() {
        startMain();
        // The start itself opens Welcome. It is taken off the queue here, or the first route would
        // read it instead of its own screen.
        assertOpens(main, FloatViews.class, "Welcome");
        Object[][] routes = {{R.id.mWTVM, Fin.class, "WTVM"}, {R.id.mWInt, Fin.class, "WInt"}, {R.id.mWBond, Fin.class, "WBond"},
                {R.id.mWBrPt, Fin.class, "WBrPt"}, {R.id.mWIRR, Fin.class, "WIRR"}, {R.id.mStat, Util.class, "Stat"},
                {R.id.mCurr, Currency.class, "Curr"}, {R.id.mFix, FloatViews.class, "FixFrmt"}, {R.id.mSci, FloatViews.class, "SciFrmt"},
                {R.id.mEng, FloatViews.class, "EngFrmt"}, {R.id.mColors, Colors.class, "Colors"}, {R.id.m071about, FloatViews.class, "About"},
                {R.id.help, FloatViews.class, "Welcome"}, {R.id.m010Functions, FloatViews.class, "HelpFunDef"}};
        for (Object[] route : routes) {
            shadowOf(main).clickMenuItem((Integer) route[0]);
            assertOpens(main, (Class<?>) route[1], (String) route[2]);
        }
        // About is built directly from an intent, not taken from the queue, so that its version
        // text can be read.
        FloatViews about = Robolectric.buildActivity(FloatViews.class, new Intent().putExtra("Screen", "About")).setup().get();
        assertEquals("1.0", text(about, R.id.AboutVer));

        shadowOf(main).clickMenuItem(R.id.m050Support);
        // The support item starts a chooser, and the mail intent sits inside it as EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@appmaker.example", mail.getDataString());
        // The log is cleared so that entry 0 under the Analytics tag is the Upgrade event.
        ShadowLog.clear();
        shadowOf(main).clickMenuItem(R.id.m030Upgrade);
        assertEquals(main.getString(R.string.UpgradeMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("select_item view_promotion=Upgrade", ShadowLog.getLogsForTag("Analytics").get(0).msg);

        // Values that differ from the defaults are set first, so No can be seen to keep them and
        // Yes to put back 0xffb7bdb4 and format 0.
        Main.colorMath = 0xff336699;
        Main.calcState.numFormat = 2;
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0xff336699, Main.colorMath);
        assertEquals(2, Main.calcState.numFormat);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0xffb7bdb4, Main.colorMath);
        assertEquals(0, Main.calcState.numFormat);

        // A worksheet keeps only its own help item, and that opens its own help page.
        Fin tvm = Robolectric.buildActivity(Fin.class, new Intent().putExtra("Screen", "WTVM")).setup().get();
        // The menu is built and prepared by hand, so the count of 1 reflects both steps.
        Menu menu = new MenuBuilder(tvm);
        tvm.onCreateOptionsMenu(menu);
        tvm.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        tvm.onOptionsItemSelected(menu.findItem(R.id.help));
        assertOpens(tvm, FloatViews.class, "HelpTVM");
        // Choosing the help item starts nothing besides its help page.
        assertNull(shadowOf(tvm).getNextStartedActivity());

        // A start on a new version shows what is new, once.
        restart();
        // A restart with the stored version unchanged starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Storing "2" as the version makes the next start open WhatsNew. The restart after that
        // shows it is not opened again.
        Main.prefs.edit().putString("prefs_Version", "2").apply();
        restart();
        assertOpens(main, FloatViews.class, "WhatsNew");
        restart();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
