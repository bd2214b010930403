/*
 * Shows a screen with the agreement layout and its title, and makes the action-bar Up arrow behave
 * like Back.
 */
package ru.zaldevel.screens;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.zaldevel.R;

/**
 * Shows the user agreement, a static text from the resources.
 */
public class UserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_agreement);

        setTitle(R.string.agreement_title);
        // The action bar is used without a null check, so the activity's theme must supply one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to whichever screen opened it, rather than going
            // to a declared parent.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
