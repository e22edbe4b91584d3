package de.privario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds and works the views of a screen or dialog by their visible texts, as a guest would. */
final class Ui {
    private Ui() {}

    static View screen(Activity activity) {
        idle();
        return activity.getWindow().getDecorView();
    }

    /** The open dialog's views, or null when none is showing. */
    static View dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper with its clock following real time until condition holds, as the
     * camera's and the workers' threads run in real time; fails after 30 s.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long start = System.nanoTime(), last = start;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() - start > 30_000_000_000L) throw new AssertionError("Zu lange gewartet: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** Every visible text below root, in order, one a line. */
    static String texts(View root) {
        StringBuilder result = new StringBuilder();
        for (View view : views(root))
            if (view instanceof TextView text && text.getText().length() > 0)
                result.append(text.getText()).append('\n');
        return result.toString();
    }

    /** The view whose text or content description is exactly label. */
    static View find(View root, String label) {
        for (View view : views(root))
            if ((view instanceof TextView text && label.contentEquals(text.getText()))
                    || label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("Nicht gefunden: " + label + "\n" + texts(root));
    }

    static void click(View root, String label) {
        View view = find(root, label);
        // A label inside a setting row belongs to the row, which holds the click listener; an
        // entry of a dialog's list is clicked through its list.
        while (!view.isClickable() && view.getParent() instanceof View parent) {
            if (parent instanceof AdapterView<?> list) {
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = parent;
        }
        view.performClick();
        idle();
    }

    static EditText field(View root, String hint) {
        for (View view : views(root))
            if (view instanceof EditText edit && hint.contentEquals(edit.getHint())) return edit;
        throw new AssertionError("Kein Feld: " + hint);
    }

    static String error(View root, String hint) {
        CharSequence error = field(root, hint).getError();
        return error == null ? null : error.toString();
    }

    private static List<View> views(View root) {
        List<View> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<View> result) {
        if (view.getVisibility() != View.VISIBLE) return;
        result.add(view);
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), result);
    }
}
