/*
 * Shows one person's name, gender and age, and opens the add-profile screen filled with that
 * person when the edit button is pressed. The caller passes the data in through setProfile, and
 * onCreateView copies it into the views straight away, so setProfile must be called before the
 * view is created.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.zaldevel.R;
import ru.zaldevel.model.ProfilePersonalData;

public class CabProfileInfoFragment extends Fragment implements ProfileDataInterface {

    private TextView tvFullName = null;
    private TextView tvGender = null;
    private TextView tvAge = null;
    private Button btnEditProfile = null;
    private ProfilePersonalData profile = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cab_profile_info, container, false);
        tvFullName = view.findViewById(R.id.tv_fullname);
        tvGender = view.findViewById(R.id.tv_gender);
        tvAge = view.findViewById(R.id.tv_age);
        btnEditProfile = view.findViewById(R.id.btn_edit_profile);

        setData();

        return view;
    }

    @Override
    public void setProfile(ProfilePersonalData data) {
        profile = data;
    }

    /**
     * Reads profile directly, so it throws if no profile was set. It also attaches the edit
     * listener again on every call.
     */
    public void setData() {
        tvFullName.setText(profile.getFullName());
        tvGender.setText(profile.getGender());
        tvAge.setText(profile.getAge());
        btnEditProfile.setOnClickListener(editProfileClickListener);
    }

    private View.OnClickListener editProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the parent fragment, not this one, together with the same profile object that
            // is shown here.
            CabAddProfileFragment.newInstance(getParentFragment(), profile);
        }
    };
}
