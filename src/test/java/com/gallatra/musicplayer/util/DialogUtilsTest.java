/*
 * Checks that AppLinkUtils.formatDuration turns milliseconds into clock text, and that
 * DialogUtils.showInputDialog refuses a blank name but passes a trimmed one on.
 */
package com.gallatra.musicplayer.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    @Test
    public void formatDurationShowsHoursOnlyPastAnHour() {
        // Parts below a second are dropped, so 999 ms shows as zero seconds.
        assertEquals("0:00", AppLinkUtils.formatDuration(999));
        // 187000 ms is 187 s, which is 3 minutes and 7 seconds, with the seconds padded to two
        // digits.
        assertEquals("3:07", AppLinkUtils.formatDuration(187_000));
        // Just under an hour there is still no hour field. 3605000 ms is 1 h 0 min 5 s.
        assertEquals("59:59", AppLinkUtils.formatDuration(3_599_000));
        assertEquals("1:00:05", AppLinkUtils.formatDuration(3_605_000));
    }

    @Test
    public void inputDialogRefusesAnEmptyName() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> names = new ArrayList<>();
        DialogUtils.showInputDialog(activity, "Rename", "Old", "Name is empty", names::add);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is found by the id android.R.id.edit.
        EditText input = dialog.findViewById(android.R.id.edit);
        input.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Name is empty", ShadowToast.getTextOfLatestToast());
        // A blank name shows the given error as a toast, keeps the dialog open and does not call
        // the callback.
        assertTrue(dialog.isShowing());
        assertTrue(names.isEmpty());

        input.setText(" New ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trimmed name reaches the callback once, and the dialog closes.
        assertEquals(List.of("New"), names);
        assertFalse(dialog.isShowing());
    }
}
