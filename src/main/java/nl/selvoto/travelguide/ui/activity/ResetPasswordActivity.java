/*
 * Lets the user ask for a password reset by email. A click on the button checks the field against
 * an email pattern. If it matches, sendResetRequest enqueues a sync request carrying the address
 * and shows the progress bar until one of two callbacks answers with a success or failure dialog.
 * If it does not match, an error is shown on the input layout, and hasInvalidEmail records this so
 * afterTextChanged can clear the error once the typed text becomes valid.
 */
package nl.selvoto.travelguide.ui.activity;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.List;

import me.nortavel.ormprovider.query.QueryBuilder;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.model.ResetPasswordResponse;

import roboguice.inject.InjectView;

public class ResetPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener{

    @InjectView(tag = "tilEmail")
    TextInputLayout emailLayout;

    @InjectView(tag = "etxtEmail")
    EditText emailField;

    @InjectView(tag = "btnReset")
    Button resetButton;

    @InjectView(tag = "pbLoadingSmall")
    ProgressBar loadingProgress;


    /**
     * True only after a click rejected the text; afterTextChanged checks it so the error is
     * cleared only when one is showing.
     */
    private boolean hasInvalidEmail;
    private SyncManager dataLoader;

    @Override
    protected void initData() {
        // Kept for the activity's lifetime and passed to every enqueue in sendResetRequest.
        dataLoader = new SyncManager((OrmApplication)getApplication());
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.reset_password);

        emailLayout = (TextInputLayout) findViewById(R.id.tilEmail);
        emailField = (EditText) findViewById(R.id.etxtEmail);
        resetButton = (Button) findViewById(R.id.btnReset);
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoadingSmall);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_up_compat);

        resetButton.setOnClickListener(this);
        emailField.addTextChangedListener(this);

        // A caller can prefill the address through extra_email; the cursor is then moved to the
        // end of the text, position 0 when it is empty.
        if(getIntent().hasExtra("extra_email")){
            emailField.setText(getIntent().getStringExtra("extra_email"));
        }

        emailField.setSelection(emailField.getText().length());
    }

    @Override
    protected void refreshData() {

    }

    @Override
    public void onClick(View v) {

        if(emailField.getText().toString().matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,10}$")){

            sendResetRequest(emailField.getText().toString());

            hasInvalidEmail = false;
            emailLayout.setErrorEnabled(false);

        } else {
            emailLayout.setError(this.getResources().getString(R.string.email_does_not_match));
            hasInvalidEmail = true;

            emailLayout.setErrorEnabled(true);

        }

    }

    private void sendResetRequest(final String email){
        // Both callbacks hide the progress bar again, so it stays visible until the server answers
        // or fails.
        loadingProgress.setVisibility(View.VISIBLE);

        // The email goes into the query under the key uid; the returned ResetPasswordResponse list
        // is never inspected, so any result counts as success.
        SyncUtils.enqueue((OrmApplication) getApplication(), dataLoader,
                new SyncTask((OrmApplication) getApplication(),
                SyncUtils.createRequest(-1L, 0L, ResetPasswordResponse.class, false,
                        new QueryBuilder().add("uid", email).build(), null),
                new Callback<List<ResetPasswordResponse>>() {
            @Override
            public void onResult(List<ResetPasswordResponse> responseObjects) {

                // Once the activity is closing, the callback skips the progress and dialog updates
                // entirely.
                if (isFinishing()) return;

                loadingProgress.setVisibility(View.GONE);

                new android.support.v7.app.AlertDialog.Builder(ResetPasswordActivity.this)
                        .setTitle(R.string.reset_password_success_title)
                        .setMessage(R.string.reset_password_success_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming success closes the screen, whereas the failure
                                    // dialog only dismisses itself and leaves the field for
                                    // another try.
                                    finish();
                                }
                            }
                        )
                        .create().show();
            }
        }, new Callback<SyncError>(){
            @Override
            public void onResult(SyncError error) {

                if(isFinishing()) return;

                loadingProgress.setVisibility(View.GONE);
                new android.support.v7.app.AlertDialog.Builder(ResetPasswordActivity.this)
                        .setTitle(R.string.reset_password_failed_title)
                        .setMessage(R.string.reset_password_failed_message)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();

            }
        }));

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Same pattern as onClick, but this path can only clear the error; typing never raises one
        // before the next click.
        if(hasInvalidEmail && emailField.getText().toString().matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,10}$")){
            hasInvalidEmail = false;
            emailLayout.setErrorEnabled(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initViews simply finishes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;

        } else {
            return super.onOptionsItemSelected(item);

        }
    }
}
