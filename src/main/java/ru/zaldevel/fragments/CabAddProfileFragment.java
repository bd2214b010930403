/*
 * Shows a form for a person's last, first and middle name, birth date and gender, and either
 * creates a new profile or updates the one passed in the arguments. newInstance stores the
 * profile, or null for a new one, in the arguments and adds the fragment. onActivityCreated reads
 * it back, fills the form through setData and picks the button label. A tap validates the fields
 * and sends them through ProfileService in Add or Update mode. The shared listener then reopens
 * the updated profile or returns to the previous screen, and re-enables the button if the call
 * fails.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.briletec.dialogs.DatePickerDialogEx;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;
import com.briletec.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import ru.zaldevel.R;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;
import ru.zaldevel.utils.HelixUtils;

public class CabAddProfileFragment extends Fragment {

    private static final String KEY_PROFILE = "profile";
    private static final String MODE_ADD = "Add";
    private static final String MODE_UPDATE = "Update";


    private EditText etFirstName = null;
    private EditText etLastName = null;
    private EditText etMiddleName = null;
    private EditText etBirthDate = null;
    private RadioGroup rgGender = null;
    private RadioButton rbMan = null;
    private RadioButton rbWoman = null;
    private Button btnAdd = null;
    private TextView tvWarning = null;
    private ScrollView svMain = null;

    private String gender = null;
    private String uId = null;
    private ProfilePersonalData profile = null;


    /**
     * gender holds the text of the string resource, not the view id; any other id leaves the
     * current value unchanged.
     */
    private RadioGroup.OnCheckedChangeListener radioClickListener = (group, checkedId) -> {
        switch (checkedId) {
            case R.id.rb_man: gender = getString(R.string.man); break;
            case R.id.rb_woman: gender = getString(R.string.woman); break;
        }
    };


    /**
     * The button is made unclickable before the request so a second tap cannot send twice;
     * showWarning or processError makes it clickable again.
     */
    private View.OnClickListener addClickListener = view -> {
        UiHelper.hideKeyboard(getActivity());
        btnAdd.setClickable(false);
        addProfile();
    };


    private HelixCallListener profileAddedLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // A non-null profile means update mode; in add mode the profiles list is flagged for
            // reload and one screen is popped.
            if (profile != null) {
                // The edited field values are written into profile before it is handed to
                // CabProfileFragment, so the reopened screen shows them.
                setProfile();
                CabProfilesFragment.setUpdateRequired(false);
                FragmentManager fm = getFragmentManager();
                UiHelper.clearBackStack(fm);
                final Handler handler = new Handler();
                // Posting runs the block after this callback returns, so the profile screen is
                // added after clearBackStack, and the update flag turns true only then.
                handler.post(() -> {
                    CabProfileFragment.newInstance(fm, profile);
                    CabProfilesFragment.setUpdateRequired(true);
                });
            } else {
                CabProfilesFragment.setUpdateRequired();
                UiHelper.popBackStack(getFragmentManager());
            }
        }

        @Override
        protected void processError(JsResult result) {
            super.processError(result);
            btnAdd.setClickable(true);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_cab_add_profile, container, false);

        etFirstName = v.findViewById(R.id.et_first_name);
        etLastName = v.findViewById(R.id.et_last_name);
        etMiddleName = v.findViewById(R.id.et_middle_name);
        etBirthDate = v.findViewById(R.id.et_birthday);
        rgGender = v.findViewById(R.id.rg_gender);
        btnAdd = v.findViewById(R.id.btn_add);
        tvWarning = v.findViewById(R.id.tv_warning);
        svMain = v.findViewById(R.id.sv_main);

        rgGender.setOnCheckedChangeListener(radioClickListener);
        rbMan = v.findViewById(R.id.rb_man);
        rbWoman = v.findViewById(R.id.rb_woman);
        btnAdd.setOnClickListener(addClickListener);

        // A null lower bound leaves the earliest date open, the latest allowed date is today, and
        // the picker's default age is 25.
        final DatePickerDialogEx.DatePickerOptions datePickerOptions = new DatePickerDialogEx.DatePickerOptions()
                .setTitle(R.string.enter_date)
                .setDateInterval(null, Utils.nowDate(true).getTime(), R.string.invalid_age)
                .setDefAge(25);
        DatePickerDialogEx.initView(getActivity(), etBirthDate, datePickerOptions);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        profileAddedLoadListener.register(this);
        uId = Settings.getInstance().getUserId();
        // The default matches the man radio button, so a submit with no gender change sends that
        // text.
        gender = getString(R.string.man);
        // getArguments must be non-null, so the fragment has to be created through newInstance.
        profile = (ProfilePersonalData) getArguments().getSerializable(KEY_PROFILE);
        btnAdd.setText(profile != null ? R.string.update : R.string.add);

        if (profile != null) setData();
    }


    private void setData() {
        etFirstName.setText(profile.getName());
        etLastName.setText(profile.getLastName());
        etMiddleName.setText(profile.getMiddleName());
        etBirthDate.setText(HelixUtils.changeDateFormat(profile.getBirthDateForServer()));
        gender = profile.getGender();
        // Any stored gender other than the man text checks the woman button.
        final boolean checkMan = getString(R.string.man).equals(gender);
        rbMan.setChecked(checkMan);
        rbWoman.setChecked(!checkMan);
    }


    private void setProfile() {
        profile.setName(etFirstName.getText().toString().trim());
        profile.setMiddleName(etMiddleName.getText().toString().trim());
        profile.setLastName(etLastName.getText().toString().trim());
        profile.setGender(gender);
        // The field text is read with the display pattern dd.MM.yyyy and written back with the
        // server's date-time pattern.
        profile.setBirthDateForServer(HelixUtils
                .changeDateFormat(etBirthDate.getText().toString(), "dd.MM.yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
    }


    /**
     * Checks run in the order last, first, middle name, then birth date; the first failure shows
     * its message, focuses that field and stops. A name must be two or more Cyrillic or Latin
     * letters or hyphens after trimming, so "Anna-Maria" passes, while "A" and "Ivan 2" fail.
     */
    private boolean isValidData() {
        if (TextUtils.isEmpty(etLastName.getText()) || !HelixUtils
                .checkFormat(etLastName.getText().toString().trim(), "^[\\p{IsCyrillic}\\p{IsLatin}-]{2,}+$")) {
            showWarning(R.string.validate_1);
            etLastName.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(etFirstName.getText()) || !HelixUtils
                .checkFormat(etFirstName.getText().toString().trim(), "^[\\p{IsCyrillic}\\p{IsLatin}-]{2,}+$")) {
            showWarning(R.string.validate_2);
            etFirstName.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(etMiddleName.getText()) || !HelixUtils
                .checkFormat(etMiddleName.getText().toString().trim(), "^[\\p{IsCyrillic}\\p{IsLatin}-]{2,}+$")) {
            showWarning(R.string.validate_3);
            etMiddleName.requestFocus();
            return false;
        }
        // The birth date is only checked for presence, since the picker already keeps it within
        // its range.
        if (TextUtils.isEmpty(etBirthDate.getText())) {
            showWarning(R.string.validate_7);
            etBirthDate.requestFocus();
            return false;
        }
        return true;
    }


    private void addProfile() {
        if (!isValidData()) return;
        final String lastName = etLastName.getText().toString().trim();
        final String firstName = etFirstName.getText().toString().trim();
        final String middleName = etMiddleName.getText().toString().trim();
        // The date comes from the picker bound to the field. Calendar months start at 0, so March
        // gives 2 and is sent as 3.
        final Date birthday = DatePickerDialogEx.getDate(etBirthDate);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(birthday);

        // Id 0 is sent for a new profile.
        ProfileService.setProfileUserInfo(profile != null ? profile.getId() : 0, lastName, firstName, middleName,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR),
                gender, uId, profile != null ? MODE_UPDATE : MODE_ADD, profileAddedLoadListener);
    }

    /**
     * Scrolls the form to its end and makes the button clickable again, because a failed check
     * ends the attempt without a server call.
     */
    private void showWarning(int message) {
        tvWarning.setText(message);
        svMain.fullScroll(View.FOCUS_DOWN);
        btnAdd.setClickable(true);
    }

    public static CabAddProfileFragment newInstance(Fragment parent) {
        return newInstance(parent, null);
    }

    /**
     * Uses the parent's fragment manager; a null profile gives the add title and add mode.
     */
    public static CabAddProfileFragment newInstance(Fragment parent, ProfilePersonalData profile) {
        final FragmentManager fm = parent.getFragmentManager();
        final CabAddProfileFragment fragment = new CabAddProfileFragment();
        final Bundle args = new Bundle();
        args.putSerializable(KEY_PROFILE, profile);
        fragment.setArguments(args);
        HelixUtils.addDetailsFragment(fm, fragment,
                parent.getString(profile != null ? R.string.update_data : R.string.add_data), false, true);
        return fragment;
    }
}
