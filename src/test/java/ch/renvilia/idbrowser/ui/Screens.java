/*
 * Shared UI-test steps under Robolectric's paused main looper. They drain the looper or advance
 * its clock until a condition holds, send key-downs straight to an activity, read row names from a
 * list by a TextView id, find and click a row by name, and press a dialog's positive button. All
 * lookups see only the rows attached as children of the list, not every adapter item.
 */
package ch.renvilia.idbrowser.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.renvilia.idbrowser.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the steps on the screens that the UI tests share (main looper, keys, list rows, dialog buttons). */
final class Screens {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on, 50 ms of its clock a step, until the condition holds; fails after 15 s. */
    static void waitFor(BooleanSupplier condition) {
        // The 15 s deadline is on the wall clock, while each step moves the looper's own clock 50
        // ms. The 10 ms sleep gives background threads real time to post their results before the
        // next check.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void key(Activity activity, int keyCode) {
        // Calls onKeyDown directly, so no key-up follows and the view hierarchy's key dispatch is
        // bypassed.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static List<String> names(RecyclerView rv) {
        return names(rv, R.id.list_images_pictureitem_name);
    }

    static List<String> names(ViewGroup list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(nameId);
            // A child without the name view adds "", so entry i always belongs to child i.
            names.add(name == null ? "" : name.getText().toString());
        }
        return names;
    }

    static View row(RecyclerView rv, String name) {
        return row(rv, R.id.list_images_pictureitem_name, name);
    }

    static View row(RecyclerView rv, int nameId, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            // The first exact match wins. When nothing matches, the error lists the names that
            // were on screen.
            if (((TextView) child.findViewById(nameId)).getText().toString().equals(name)) return child;
        }
        throw new AssertionError("no row " + name + " in " + names(rv, nameId));
    }

    static void clickRow(RecyclerView rv, String name, int buttonId) {
        clickRow(rv, R.id.list_images_pictureitem_name, name, buttonId);
    }

    static void clickRow(RecyclerView rv, int nameId, String name, int buttonId) {
        row(rv, nameId, name).findViewById(buttonId).performClick();
    }

    /** The dialog's positive button; its click is delivered through the main looper. */
    static void clickOk(Dialog dialog) {
        // button1 is the platform id of an alert dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }
}
