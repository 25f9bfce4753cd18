/*
 * Checks the dialogs built by Utilities on a plain Activity under Robolectric. Each test reads the
 * newest AlertDialog, checks its texts and button visibility, then clicks a button. The Callables
 * passed in append their names to a shared list, so the list's order shows which callbacks ran and
 * in what order.
 */
package it.toscana.cfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> ran = new ArrayList<>();

    /**
     * The callable records its name and returns null, which is all the dialogs need from it.
     */
    private Callable<Void> record(String name) {
        return () -> {
            ran.add(name);
            return null;
        };
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(Button button) {
        button.performClick();
        // Idling runs the work the click posts to the main looper, such as the dismissal, before
        // the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingNotifications() {
        Utilities.showMissingNotifications(activity);
        assertEquals("Notifiche", shadowOf(dialog()).getTitle().toString());
        assertEquals(activity.getString(R.string.alert_notification_disabled), shadowOf(dialog()).getMessage().toString());
        assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The "OK" button only dismisses the dialog.
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void missingPermissionOffersSettingsAndOk() {
        // With true, the negative button runs the callback.
        Utilities.showMissingPermission(activity, record("ok"), true);
        assertEquals(activity.getString(R.string.phone_state_rationale), shadowOf(dialog()).getMessage().toString());
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(List.of("ok"), ran);

        // With false, the negative button is hidden and the positive one opens the system settings
        // for a result.
        Utilities.showMissingPermission(activity, record("ok"), false);
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void connectionErrorButtonsFollowTheirArguments() {
        // With false, the negative button is hidden and the positive one runs the retry callback,
        // which puts "retry" first in the list.
        Utilities.showConnectionError(activity, record("retry"), false, record("continue"));
        assertEquals("Errore di connessione", shadowOf(dialog()).getTitle().toString());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));

        // With a null retry and true, the positive button is hidden and "Continua" runs the
        // continue callback.
        Utilities.showConnectionError(activity, null, true, record("continue"));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("Continua", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(List.of("retry", "continue"), ran);
    }
}
