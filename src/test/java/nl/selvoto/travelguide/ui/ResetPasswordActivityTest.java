/*
 * Robolectric tests of ResetPasswordActivity: checking the email field, sending the reset request,
 * and the dialog that reports the result. send types an address and presses reset. It then checks
 * that the small progress bar shows while waiting and is hidden once the result dialog appears,
 * and returns that dialog. The last test reaches the screen's private SyncManager by reflection.
 * It queues a second request there and uses that answer to know the reset's own answer has already
 * been handled after finish.
 */
package nl.selvoto.travelguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import me.nortavel.ormprovider.query.QueryBuilder;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TestSupport;
import nl.selvoto.travelguide.model.ResetPasswordResponse;
import nl.selvoto.travelguide.ui.activity.ResetPasswordActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Before
    public void setUp() {
        TestSupport.useApi();
    }

    private ResetPasswordActivity start(Intent intent) {
        return Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
    }

    private AlertDialog send(ResetPasswordActivity activity, String email) throws Exception {
        ((EditText) activity.findViewById(R.id.etxtEmail)).setText(email);
        // Pressing reset with a valid address sends the request.
        activity.findViewById(R.id.btnReset).performClick();
        // The progress bar shows at once, before any answer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbLoadingSmall).getVisibility());
        // The answer arrives asynchronously, so this waits for the dialog.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoadingSmall).getVisibility());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aKnownAddressIsResetAndOkClosesTheScreen() throws Exception {
        ResetPasswordActivity activity = start(new Intent().putExtra("extra_email", "traveller@example.com"));
        // 21 is the length of the prefilled address, so the cursor is placed at its end.
        assertEquals(21, ((EditText) activity.findViewById(R.id.etxtEmail)).getSelectionStart());
        // A known address gets a success dialog, and its OK button is pressed.
        send(activity, "traveller@example.com").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on success closes the screen.
        TestSupport.await(activity::isFinishing);
    }

    @Test
    public void anInvalidAddressShowsTheErrorUntilTypedValid() {
        ResetPasswordActivity activity = start(new Intent());
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.tilEmail);
        // An empty field fails validation, so no request is sent and no dialog appears.
        activity.findViewById(R.id.btnReset).performClick();
        assertEquals("Enter a valid email address", layout.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        ((EditText) activity.findViewById(R.id.etxtEmail)).setText("a@b.nl");
        // Typing a valid address clears the error without pressing reset again.
        assertNull(layout.getError());
    }

    @Test
    public void anUnknownAddressShowsTheFailureAndStays() throws Exception {
        ResetPasswordActivity activity = start(new Intent());
        AlertDialog dialog = send(activity, "nobody@example.com");
        // On failure, OK only dismisses the dialog and the screen stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAnswerAfterLeavingTheScreenShowsNoDialog() throws Exception {
        ResetPasswordActivity activity = start(new Intent());
        ((EditText) activity.findViewById(R.id.etxtEmail)).setText("traveller@example.com");
        activity.findViewById(R.id.btnReset).performClick();
        // Finishing right after the click means the answer arrives after the screen has closed.
        activity.finish();
        // A second request on the screen's queue answers after the reset's own answer.
        boolean[] answered = {false};
        // Read by field name, so renaming dataLoader breaks this test.
        SyncManager queue = ReflectionHelpers.getField(activity, "dataLoader");
        // Both callbacks set the flag, so the wait ends whether this request succeeds or fails.
        queue.execute(new SyncTask<>((OrmApplication) activity.getApplication(),
                SyncUtils.createRequest(-1L, 0L, ResetPasswordResponse.class, false,
                        new QueryBuilder().add("uid", "nobody@example.com").build(), null),
                result -> answered[0] = true, error -> answered[0] = true));
        TestSupport.await(() -> answered[0]);
        // The reset's answer came in after finish and opened no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
