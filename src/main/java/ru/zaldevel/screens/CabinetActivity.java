/*
 * Shows the personal cabinet as a drawer screen that adds the profiles fragment when a user id is
 * stored and closes otherwise.
 */
package ru.zaldevel.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.fragments.CabProfilesFragment;
import ru.zaldevel.model.Settings;

public class CabinetActivity extends DrawerActivity {
    public CabinetActivity() {
        super(R.layout.activity_cabinet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tab_personal_cabinet);

        // On recreation the fragment manager restores the fragments already added, so none is
        // added again.
        if (savedInstanceState != null) return;

        if (!TextUtils.isEmpty(Settings.getInstance().getUserId()))
            CabProfilesFragment.newInstance(this, getSupportFragmentManager());
        else
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard before the home button is handled the usual way.
        if (item.getItemId() == android.R.id.home) {
            UiHelper.hideKeyboard(this);
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
