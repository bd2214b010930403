/*
 * Collects and checks a patient's personal data for a pre-order and sends it to the server. On
 * first creation the data loads through a chain of callbacks, each starting the next: the
 * pre-order id, then the sorted profile list, then the customer (taken from the current profile or
 * fetched from the server), then phones, then emails. onSaveInstanceState stores whatever has
 * loaded, and onActivityCreated resumes the chain at the first missing piece. Picking a saved
 * profile fills and locks the name, birth date and gender fields. The button runs saveCustomer,
 * which checks the fields in order and shows one warning at a time; after a successful save the
 * confirm screen opens.
 */
package ru.zaldevel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletec.dialogs.DatePickerDialogEx;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;
import com.briletec.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.zaldevel.R;
import ru.zaldevel.model.PreOrderCustomer;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.ProfilePersonalDataArray;
import ru.zaldevel.model.ProfilePhonesArray;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.screens.SelectItemActivity;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.PreOrderService;
import ru.zaldevel.server.ProfileService;
import ru.zaldevel.utils.HelixUtils;

public class PreOrderPatienDataFragment extends Fragment {

    /**
     * Request code for the profile picker; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQ_PROFILE = 1;
    /**
     * Keys for the saved instance state; KEY_MOBILE_SERVICE is read from the fragment arguments
     * instead.
     */
    private static final String KEY_PRE_ORDER_CUSTOMER = "customer";
    private static final String KEY_PRE_ORDER_ID = "preOrderId";
    private static final String KEY_PROFILES = "profiles";
    private static final String KEY_MOBILE_SERVICE = "mobileService";
    private static final String KEY_PHONES = "phones";
    private static final String KEY_EMAILS = "emails";

    private PreOrderCustomer customer = null;
    /**
     * Holds the localized text of R.string.man or R.string.woman, and that text is sent to the
     * server as-is; both the radio listener and setData write it.
     */
    private String gender = null;
    /**
     * -1 means the id has not loaded yet, and onActivityCreated then starts the whole load chain
     * from the beginning.
     */
    private int preOrderId = -1;
    private ProfilePersonalDataArray profiles = null;
    /**
     * Set only from the profile picker; null after "new profile" is chosen.
     */
    private ProfilePersonalData currentProfile = null;
    private ProfilePhonesArray phones = null;
    private ArrayList<String> emails = null;

    private RelativeLayout rlProfile = null;
    private TextView tvProfile = null;
    private EditText etFirstName = null;
    private EditText etLastName = null;
    private EditText etMiddleName = null;
    private EditText etBirthDate = null;
    private RadioGroup rgGender = null;
    private RadioButton rbMan = null;
    private RadioButton rbWoman = null;
    private TextView tvCellPhone = null;
    private AutoCompleteTextView atvCellPhone = null;
    private LinearLayout llAddress = null;
    private EditText etAddress = null;
    private AutoCompleteTextView atvEmail = null;
    private Button btnNext = null;
    private TextView tvFirstNameWarning = null;
    private TextView tvLastNameWarning = null;
    private TextView tvMiddleNameWarning = null;
    private TextView tvBirthDateWarning = null;
    private TextView tvEmailWarning = null;
    private TextView tvPhoneWarning = null;
    private TextView tvAddressWarning = null;

    /**
     * First link of the load chain: it stores the id and then asks for the profile list.
     */
    private HelixCallListener preOrderIdLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(final JsResult result) {
            super.onSuccess(result);
            preOrderId = result.getData(Integer.class);
            ProfileService.getProfilePersonalDatas(Settings.getInstance().getUserId(),
                    true, true, profileDatasLoadListener);
        }
    };

    /**
     * Sorts the profiles, then tries to build the customer from the current profile. An id of -1
     * or an id not in the list leaves customer as it was, and if it is still null it is fetched
     * from the server; otherwise the form is filled at once and phones are requested.
     */
    private HelixCallListener profileDatasLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(final JsResult result) {
            super.onSuccess(result);
            profiles = result.getData(ProfilePersonalDataArray.class);
            profiles.sort();
            int profileId = ProfilePersonalData.getCurrentProfileId();
            if (profileId != -1) {
                ProfilePersonalData profile = profiles.getProfile(profileId);
                if (profile != null) customer = PreOrderCustomer.getFrom(profile);
            }
            if (customer == null)
                PreOrderService.getPreOrderCustomerInfo(Settings.getInstance().getUserId(),
                        preOrderId, customerLoadListener);
            else {
                setData();
                ProfileService.getProfilePhones(Settings.getInstance().getUserId(), phonesLoadListener);
            }
        }
    };

    /**
     * Used when no current profile supplied the customer; it fills the form and continues the
     * chain with phones.
     */
    private HelixCallListener customerLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(final JsResult result) {
            super.onSuccess(result);
            customer = result.getData(PreOrderCustomer.class);
            setData();
            ProfileService.getProfilePhones(Settings.getInstance().getUserId(), phonesLoadListener);
        }
    };

    /**
     * Phones feed the phone field's suggestions, and then emails are requested as the last step of
     * the chain.
     */
    private HelixCallListener phonesLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(final JsResult result) {
            super.onSuccess(result);
            phones = result.getData(ProfilePhonesArray.class);
            setPhones();
            ProfileService.getProfileEmails(Settings.getInstance().getUserId(), emailsLoadListener);
        }
    };

    private HelixCallListener emailsLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(final JsResult result) {
            super.onSuccess(result);
            emails = result.getData(StringArray.class);
            setEmails();
        }
    };

    /**
     * Reply to the save request. Both success and error make btnNext clickable again, because
     * onNextClickListener disabled it while the request was pending.
     */
    private HelixCallListener setCustomerLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(final JsResult result) {
            super.onSuccess(result);
            btnNext.setClickable(true);
            PreOrderConfirmFragment.newInstance(PreOrderPatienDataFragment.this);
        }

        @Override
        protected void processError(final JsResult result) {
            super.processError(result);
            btnNext.setClickable(true);
        }
    };

    /**
     * Only the two known ids change gender; any other id leaves the previous value.
     */
    private RadioGroup.OnCheckedChangeListener radioClickListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            switch (checkedId) {
                case R.id.rb_man:
                    gender = getString(R.string.man);
                    break;
                case R.id.rb_woman:
                    gender = getString(R.string.woman);
                    break;
            }
        }
    };

    /**
     * The button stays unclickable until showWarning or the save reply turns it back on.
     */
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            btnNext.setClickable(false);
            UiHelper.hideKeyboard(getActivity());
            saveCustomer();
        }
    };

    private View.OnClickListener profileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // Nothing to choose from until the profiles have loaded.
            if (profiles == null) return;
            // Item 0 is the "new profile" text and the profile names follow in sorted order.
            // onActivityResult treats a returned name that profiles.getProfile does not resolve as
            // a new profile.
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.new_profile));
            for (ProfilePersonalData profile : profiles)
                list.add(profile.getFullName());
            SelectItemActivity.show(PreOrderPatienDataFragment.this, SelectItemActivity.MODE_PROFILE, list, "", REQ_PROFILE);
        }
    };

    //форматируем номер телефона
    private TextWatcher phoneTextWatcher = new TextWatcher() {

        // Set while the watcher edits the text itself; those edits fire the watcher again, and
        // this flag makes the nested calls return at once.
        private boolean isFormatting = false;
        private String textBefore;

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            if (isFormatting) return;
            textBefore = s.toString();
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable editable) {
            if (isFormatting) return;
            setFormatting(true);

            //определяем, удаляется символ или добавляется
            boolean isDeleting = textBefore.length() > editable.length();

            //символ ")" был удален, удаляем и цифру перед ним
            if (isDeleting && textBefore.length() - editable.length() == 1
                    && textBefore.contains(")") && !editable.toString().contains(")"))
                editable.delete(3, 4);

            //удаляем все скобки
            int i = 0;
            // i advances only when nothing is deleted, because a deletion shifts the next
            // character into index i.
            while (i < editable.length()) {
                char ch = editable.charAt(i);
                if (ch == '(' || ch == ')') editable.delete(i, i + 1);
                else i++;
            }

            //верная разметка скобок
            if (editable.length() > 0) editable.insert(0, "(");
            // While typing, "(9161" loses its brackets, becomes "9161", then "(9161", and since
            // its length of 5 is over 4 it becomes "(916)1". When deleting, the threshold is 3 so
            // that ")" stays after "(916". Deleting the ")" of "(916)" also removes the 6 and
            // leaves "(91".
            if (editable.length() > (isDeleting ? 3 : 4)) editable.insert(4, ")");

            setFormatting(false);
        }

        // Sets the private "mBlockCompletion" field by reflection. Any exception is only printed,
        // so formatting still goes ahead without the block.
        private void setFormatting(final boolean formatting) {
            isFormatting = formatting;

            //блокируем автодополнение на время форматирования через скрытое поле
            try {
                Field field = atvCellPhone.getClass().getDeclaredField("mBlockCompletion");
                field.setAccessible(true);
                field.set(atvCellPhone, formatting);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The arguments are set by newInstance; this flag decides the phone label, whether the address
     * is shown, and whether a phone is required.
     */
    private boolean isMobileService() {
        return getArguments().getBoolean(KEY_MOBILE_SERVICE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pre_order_patient_data, container, false);

        rlProfile = view.findViewById(R.id.rl_profile);
        tvProfile = view.findViewById(R.id.tv_profile);
        etLastName = view.findViewById(R.id.et_last_name);
        etFirstName = view.findViewById(R.id.et_first_name);
        etMiddleName = view.findViewById(R.id.et_middle_name);
        etBirthDate = view.findViewById(R.id.et_birthday);
        rgGender = view.findViewById(R.id.rg_gender);
        rbMan = view.findViewById(R.id.rb_man);
        rbWoman = view.findViewById(R.id.rb_woman);
        tvCellPhone = view.findViewById(R.id.tv_cell_phone);
        atvCellPhone = view.findViewById(R.id.et_cell_phone);
        llAddress = view.findViewById(R.id.ll_address);
        etAddress = view.findViewById(R.id.et_address);
        atvEmail = view.findViewById(R.id.et_email);
        btnNext = view.findViewById(R.id.btn_mobile_service);
        tvFirstNameWarning = view.findViewById(R.id.tv_first_name_warning);
        tvLastNameWarning = view.findViewById(R.id.tv_last_name_warning);
        tvMiddleNameWarning = view.findViewById(R.id.tv_middle_name_warning);
        tvBirthDateWarning = view.findViewById(R.id.tv_birthday_warning);
        tvEmailWarning = view.findViewById(R.id.tv_email_warning);
        tvPhoneWarning = view.findViewById(R.id.tv_phone_warning);
        tvAddressWarning = view.findViewById(R.id.tv_address_warning);

        rlProfile.setOnClickListener(profileClickListener);
        rgGender.setOnCheckedChangeListener(radioClickListener);
        atvCellPhone.addTextChangedListener(phoneTextWatcher);
        btnNext.setOnClickListener(onNextClickListener);

        // The birth date field is driven by DatePickerDialogEx, and saveCustomer later reads the
        // date back through DatePickerDialogEx.getDate.
        DatePickerDialogEx.DatePickerOptions options = new DatePickerDialogEx.DatePickerOptions()
                .setTitle(R.string.enter_date)
                .setDateInterval(null, Utils.nowDate(true).getTime(), R.string.invalid_age)
                .setDefAge(25);
        DatePickerDialogEx.initView(getActivity(), etBirthDate, options);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All reply listeners are registered before any request below is sent.
        preOrderIdLoadListener.register(this);
        customerLoadListener.register(this);
        setCustomerLoadListener.register(this);
        profileDatasLoadListener.register(this);
        phonesLoadListener.register(this);
        emailsLoadListener.register(this);

        // Any of these may come back null, when the chain had not reached it before the state was
        // saved.
        if (savedInstanceState != null) {
            preOrderId = savedInstanceState.getInt(KEY_PRE_ORDER_ID);
            customer = (PreOrderCustomer) savedInstanceState.getSerializable(KEY_PRE_ORDER_CUSTOMER);
            profiles = (ProfilePersonalDataArray) savedInstanceState.getSerializable(KEY_PROFILES);
            phones = (ProfilePhonesArray) savedInstanceState.getSerializable(KEY_PHONES);
            emails = savedInstanceState.getStringArrayList(KEY_EMAILS);
        }

        // The checks follow the order in which the chain fills the fields. Each branch redraws
        // what is already loaded and requests the next missing piece. For example, if state was
        // saved after phones but before emails, this fills the form, sets the phone suggestions
        // and fetches emails.
        if (preOrderId == -1)
            PreOrderService.getPreOrderId(Settings.getInstance().getUserId(), preOrderIdLoadListener);
        else if (profiles == null)
            ProfileService.getProfilePersonalDatas(Settings.getInstance().getUserId(),
                    true, true, profileDatasLoadListener);
        else if (customer == null)
            PreOrderService.getPreOrderCustomerInfo(Settings.getInstance().getUserId(),
                    preOrderId, customerLoadListener);
        else if (phones == null) {
            setData();
            ProfileService.getProfilePhones(Settings.getInstance().getUserId(), phonesLoadListener);
        } else if (emails == null) {
            setData();
            setPhones();
            ProfileService.getProfileEmails(Settings.getInstance().getUserId(), emailsLoadListener);
        } else {
            setData();
            setPhones();
            setEmails();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // emails is an ArrayList, so putSerializable stores it and getStringArrayList reads it
        // back.
        outState.putInt(KEY_PRE_ORDER_ID, preOrderId);
        outState.putSerializable(KEY_PRE_ORDER_CUSTOMER, customer);
        outState.putSerializable(KEY_PROFILES, profiles);
        outState.putSerializable(KEY_PHONES, phones);
        outState.putSerializable(KEY_EMAILS, emails);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only an OK result for the profile request is handled; other results are ignored.
        if (resultCode == Activity.RESULT_OK)
            if (requestCode == REQ_PROFILE) {
                final String profile = data.getStringExtra("selectedItem");
                // An empty or missing selection changes nothing.
                if (TextUtils.isEmpty(profile)) return;
                currentProfile = profiles.getProfile(profile);
                final boolean isNew = currentProfile == null;
                // For a new profile, customer keeps its previous value; only the fields are
                // cleared and unlocked.
                if (!isNew) customer = PreOrderCustomer.getFrom(currentProfile);
                enableProfile(isNew);
                tvProfile.setText(isNew ? getString(R.string.select_profile) : profile);
                tvProfile.setTextColor(getResources().getColor(
                        isNew ? R.color.light_grey_text : R.color.dark_text));
                etLastName.setText(isNew ? "" : currentProfile.getLastName());
                etFirstName.setText(isNew ? "" : currentProfile.getName());
                etMiddleName.setText(isNew ? "" : currentProfile.getMiddleName());
                etBirthDate.setText(!isNew ?
                        HelixUtils.changeDateFormat(currentProfile.getBirthDateForServer()) : "");
                // A new profile defaults to man. Checking a button also fires radioClickListener,
                // so gender follows this choice.
                rbMan.setChecked(isNew || currentProfile.getGender().equals(getString(R.string.man)));
                rbWoman.setChecked(!rbMan.isChecked());
            }
    }

    //активируем/деактивируем данные профиля
    private void enableProfile(final boolean enabled) {
        // Only the identity fields are toggled; phone, address and email always stay editable.
        etFirstName.setEnabled(enabled);
        etLastName.setEnabled(enabled);
        etMiddleName.setEnabled(enabled);
        etBirthDate.setEnabled(enabled);
        rbMan.setEnabled(enabled);
        rbWoman.setEnabled(enabled);
    }

    /**
     * Requires customer to be non-null. A null gender counts as man, and a customer with a name
     * locks the identity fields. Empty values do not overwrite a field, so text already in the
     * field stays.
     */
    private void setData() {
        final boolean isMan = customer.getGender() == null || customer.getGender().equals(getString(R.string.man));
        gender = getString(isMan ? R.string.man : R.string.woman);
        rgGender.check(isMan ? R.id.rb_man : R.id.rb_woman);
        // Mobile service shows the address row and uses the label for a required phone.
        tvCellPhone.setText(isMobileService() ? R.string.cell_phone_valid : R.string.cell_phone);
        llAddress.setVisibility(isMobileService() ? View.VISIBLE : View.GONE);

        final boolean hasName = !TextUtils.isEmpty(customer.getName());
        if (hasName) {
            tvProfile.setText(customer.getFullName());
            tvProfile.setTextColor(getResources().getColor(R.color.dark_text));
        }
        enableProfile(!hasName);

        if (!TextUtils.isEmpty(customer.getName())) etFirstName.setText(customer.getName());
        if (!TextUtils.isEmpty(customer.getLastName())) etLastName.setText(customer.getLastName());
        if (!TextUtils.isEmpty(customer.getMiddleName())) etMiddleName.setText(customer.getMiddleName());
        if (!TextUtils.isEmpty(customer.getBirthday())) etBirthDate.setText(customer.getBirthday());
        if (!TextUtils.isEmpty(customer.getCellPhone())) atvCellPhone.setText(customer.getCellPhone());
        if (!TextUtils.isEmpty(customer.getAddress())) etAddress.setText(customer.getAddress());
        if (!TextUtils.isEmpty(customer.getEmail())) atvEmail.setText(customer.getEmail());
    }

    private void saveCustomer() {
        // The address row is visible only for mobile service (see setData). So isCenterVisit is true for
        // a visit to a centre: no address is checked and "Center" is sent.
        final boolean isCenterVisit = llAddress.getVisibility() != View.VISIBLE;
        // A name needs two or more Cyrillic or Latin letters or hyphens: "Ан" and "Anne-Marie"
        // pass, while "A" and "O'Neil" fail. The first failing check shows its warning, takes
        // focus and stops the save.
        if (TextUtils.isEmpty(etLastName.getText())
                || !HelixUtils.checkFormat(etLastName.getText().toString(), "^[\\p{IsCyrillic}\\p{IsLatin}-]{2,}+$")) {
            showWarning(tvLastNameWarning, R.string.validate_1);
            etLastName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(etFirstName.getText())
                || !HelixUtils.checkFormat(etFirstName.getText().toString(), "^[\\p{IsCyrillic}\\p{IsLatin}-]{2,}+$")) {
            showWarning(tvFirstNameWarning, R.string.validate_2);
            etFirstName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(etMiddleName.getText())
                || !HelixUtils.checkFormat(etMiddleName.getText().toString(), "^[\\p{IsCyrillic}\\p{IsLatin}-]{2,}+$")) {
            showWarning(tvMiddleNameWarning, R.string.validate_3);
            etMiddleName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(etBirthDate.getText())) {
            showWarning(tvBirthDateWarning, R.string.validate_7);
            etBirthDate.requestFocus();
            return;
        }
        // The phone is required for mobile service. Otherwise it may be empty, but if filled it
        // must match the same pattern. Twelve digits or brackets fits the formatted
        // "(916)1234567".
        if (isMobileService()) {
            if (!HelixUtils.checkFormat(atvCellPhone.getText().toString(), "^[\\d()]{12}+$")) {
                showWarning(tvPhoneWarning, R.string.validate_4);
                atvCellPhone.requestFocus();
                return;
            }
        } else if (!TextUtils.isEmpty(atvCellPhone.getText().toString())
                && !HelixUtils.checkFormat(atvCellPhone.getText().toString(), "^[\\d()]{12}+$")) {
            showWarning(tvPhoneWarning, R.string.validate_8);
            atvCellPhone.requestFocus();
            return;
        }
        // Only mobile service requires an address.
        if (!isCenterVisit && TextUtils.isEmpty(etAddress.getText())) {
            showWarning(tvAddressWarning, R.string.validate_6);
            etAddress.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(atvEmail.getText()) || !HelixUtils.checkFormat(atvEmail.getText().toString(),
                "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}(\\.[a-zA-Z]{2,6})+")) {
            showWarning(tvEmailWarning, R.string.validate_5);
            atvEmail.requestFocus();
            return;
        }

        // The date comes from the picker and is split into parts. One is added to the month
        // because Calendar.MONTH counts from 0.
        final Date date = DatePickerDialogEx.getDate(etBirthDate);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The phone is sent with its brackets removed ("(916)1234567" becomes "9161234567"). A
        // centre visit sends an empty address and "Center".
        PreOrderService.setPreOrderCustomer(Settings.getInstance().getUserId(),
                etLastName.getText().toString(),
                etFirstName.getText().toString(),
                etMiddleName.getText().toString(),
                atvCellPhone.getText().toString().replace("(", "").replace(")", ""),
                !isCenterVisit ? etAddress.getText().toString() : "",
                atvEmail.getText().toString(),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR),
                gender,
                isCenterVisit ? "Center" : "MobileService",
                preOrderId, setCustomerLoadListener);
    }

    /**
     * All warnings are cleared first so only the latest one shows. The button becomes clickable
     * again so the user can retry after correcting the field.
     */
    private void showWarning(final TextView tvWarning, final int message) {
        tvFirstNameWarning.setText(null);
        tvLastNameWarning.setText(null);
        tvMiddleNameWarning.setText(null);
        tvBirthDateWarning.setText(null);
        tvEmailWarning.setText(null);
        tvPhoneWarning.setText(null);
        tvAddressWarning.setText(null);
        tvWarning.setText(message);
        btnNext.setClickable(true);
    }

    /**
     * Requires phones to be loaded; its numbers become the phone field's suggestions.
     */
    private void setPhones() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.item_auto_complete, phones.getNumbers());
        atvCellPhone.setAdapter(adapter);
    }

    /**
     * Requires emails to be loaded; they become the email field's suggestions.
     */
    private void setEmails() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.item_auto_complete, emails);
        atvEmail.setAdapter(adapter);
    }

    /**
     * Stores isMobileService in the arguments, then adds the fragment through the parent's
     * fragment manager, passing the parent activity's title.
     */
    public static PreOrderPatienDataFragment newInstance(final Fragment parent, final boolean isMobileService) {
        final FragmentManager fragmentManager = parent.getFragmentManager();
        final PreOrderPatienDataFragment details = new PreOrderPatienDataFragment();
        final Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_MOBILE_SERVICE, isMobileService);
        details.setArguments(arguments);
        HelixUtils.addDetailsFragment(fragmentManager, details, parent.getActivity().getTitle()
                .toString(), false, true);
        return details;
    }
}
