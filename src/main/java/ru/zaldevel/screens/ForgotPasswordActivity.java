/*
 * Lets a user request a password reminder by email. The button checks the address format and sends
 * it through AuthService; on success a message appears whose confirm button closes the screen.
 * After recreation the tagged dialog is looked up so this instance's close listener can be
 * attached again.
 */
package ru.zaldevel.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.server.AuthService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.utils.HelixUtils;

public class ForgotPasswordActivity extends AppCompatActivity {
    private static final String TAG = "tag";

    private EditText etEmail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        setTitle(R.string.remind_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered before any send, so the reply reaches this instance.
        passwordSendListener.register(this);

        etEmail = findViewById(R.id.et_email);

        if (savedInstanceState != null) {
            AlertFragment fragment = (AlertFragment) UiHelper.findDialog(this, TAG);
            if (fragment != null)
                fragment.setPositiveListener(positiveListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onBtnSendPasswordClick(View v) {
        String email = etEmail.getText().toString();

        UiHelper.hideKeyboard(this);

        // Empty text or a failed pattern check shows the validation alert and sends nothing. The
        // pattern expects a local part of letters, digits and + . _ % -, then an @, a domain label
        // of at least two characters, and one or more dot endings of 2 to 6 letters.
        if (TextUtils.isEmpty(email) || !HelixUtils.checkFormat(email,
                "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}(\\.[a-zA-Z]{2,6})+")) {
            AlertFragment.create().setMessage(R.string.validate_5).show(this);
        } else {
            AuthService.forgetPass(email, passwordSendListener);
        }
    }

    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    private HelixCallListener passwordSendListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);

            // Tagged so that onCreate can reattach positiveListener after recreation.
            AlertFragment.create().setMessage(R.string.password_send)
                    .setPositiveListener(positiveListener)
                    .setTag(TAG).show(getActivity());
        }
    };
}
