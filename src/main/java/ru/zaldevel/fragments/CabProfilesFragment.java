/*
 * Lists the signed-in user's profiles in a pull-to-refresh list, opens a detail screen when a row
 * is tapped, and opens an add screen from a button. Every load goes through ProfileService into
 * one shared listener. That listener sorts the profiles and fills the list, or, when the hosting
 * activity's intent carries a new order number, opens that person's detail screen with the order
 * instead. The loaded array survives recreation through the saved state. A static flag lets other
 * code force a reload the next time a list is set up.
 */
package ru.zaldevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.briletec.server.data.JsResult;

import ru.zaldevel.R;
import ru.zaldevel.model.PreOrderNumber;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.ProfilePersonalDataArray;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.adapters.ProfilesAdapter;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;

public class CabProfilesFragment extends Fragment {
    /**
     * KEY_PROFILE and KEY_NEW_ORDER_NUMBER are read from the hosting activity's intent, and
     * KEY_PROFILE_DATAS keys this fragment's saved state.
     */
    public static final String KEY_PROFILE = "profile";
    public static final String KEY_NEW_ORDER_NUMBER = "newOrderNumber";
    public static final String KEY_PROFILE_DATAS = "profileDatas";

    private SwipeRefreshLayout srlProfiles = null;
    private ListView lvProfiles = null;
    private ProfilesAdapter adapter = null;
    private ProfilePersonalDataArray profiles = null;
    /**
     * Static, so a call to setUpdateRequired affects whichever instance next runs
     * onActivityCreated, and that run resets the flag after asking for data.
     */
    private static boolean isUpdateRequired = false;
    private Button btnAddProfile = null;

    private String uId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View profilesView = inflater.inflate(R.layout.fragment_cab_profiles, container, false);

        srlProfiles = profilesView.findViewById(R.id.srl_profiles);
        lvProfiles = profilesView.findViewById(R.id.lv_profiles);
        btnAddProfile = profilesView.findViewById(R.id.btn_add_profile);

        srlProfiles.setColorSchemeResources(R.color.progress);
        srlProfiles.setOnRefreshListener(refreshListener);
        lvProfiles.setOnItemClickListener(itemClickListener);
        btnAddProfile.setOnClickListener(addProfileClickListener);

        return profilesView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the last loaded array, which may be null, so onActivityCreated can show it again
        // without a new request.
        outState.putSerializable(KEY_PROFILE_DATAS, profiles);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        uId = Settings.getInstance().getUserId();
        // Registered before any of the requests below can be issued.
        profileDatasLoadListener.register(this);

        if (savedInstanceState != null) {
            profiles = (ProfilePersonalDataArray) savedInstanceState.getSerializable(KEY_PROFILE_DATAS);
        }

        // Three paths: an order-number extra always forces a load; otherwise saved profiles are
        // shown as they are unless an update was asked for; otherwise a load runs with the flag as
        // its second argument. For example, with the flag true and saved profiles present, the
        // load gets true and the flag then goes back to false.
        if (getActivity().getIntent().hasExtra(KEY_NEW_ORDER_NUMBER)) {
            ProfileService.getProfilePersonalDatas(uId, true, true, profileDatasLoadListener);
        } else if (profiles != null && !isUpdateRequired) {
            setProfiles();
        } else {
            ProfileService.getProfilePersonalDatas(uId, isUpdateRequired, true, profileDatasLoadListener);
            isUpdateRequired = false;
        }
    }

    private void setProfiles() {
        adapter = new ProfilesAdapter(getActivity(), profiles);
        lvProfiles.setAdapter(adapter);
    }

    private HelixCallListener profileDatasLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(final JsResult response) {
            super.onSuccess(response);

            // Stops the pull-to-refresh spinner before the result is checked, so it also stops
            // when the data is null.
            srlProfiles.setRefreshing(false);

            ProfilePersonalDataArray data = response.getData(ProfilePersonalDataArray.class);
            if (data == null) {
                // The list and profiles, which its rows are looked up in, stay as they were.
                return;
            }
            profiles = data;

            Intent intent = getActivity().getIntent();
            if (intent.hasExtra(KEY_NEW_ORDER_NUMBER)) {
                profiles.sort();
                PreOrderNumber newOrderNumber =
                        (PreOrderNumber) intent.getSerializableExtra(KEY_NEW_ORDER_NUMBER);
                ProfilePersonalData persInfo =
                        (ProfilePersonalData) intent.getSerializableExtra(KEY_PROFILE);

                // The person is matched by full name and server-form birth date among the fresh
                // profiles. On this path the adapter is not rebuilt.
                ProfilePersonalData profile = profiles.getProfile(persInfo.getFullName(),
                        persInfo.getBirthDateForServer());
                // Both extras are removed so that later loads and a later onActivityCreated take
                // the normal path and do not open the detail screen again.
                intent.removeExtra(KEY_NEW_ORDER_NUMBER);
                intent.removeExtra(KEY_PROFILE);
                // If no loaded profile matches, nothing is opened.
                if (profile != null) {
                    CabProfileFragment.newInstance(getFragmentManager(), profile, newOrderNumber);
                }
            } else {
                profiles.sort();
                setProfiles();
            }
        }

        @Override
        protected void processError(JsResult response) {
            super.processError(response);
            // Only the spinner is reset; profiles and the list keep what they held before.
            srlProfiles.setRefreshing(false);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh passes true, false here, while the other loads in this class
                    // pass true as the third argument.
                    ProfileService.getProfilePersonalDatas(uId, true, false,
                            profileDatasLoadListener);
                }
            };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's name and birth date are used to look up the matching object in profiles,
            // so the screen that opens gets the entry from the array held now.
            String name = adapter.getItem(position).getFullName();
            String dob = adapter.getItem(position).getBirthDateForServer();

            CabProfileFragment.newInstance(getFragmentManager(), profiles.getProfile(name, dob));
        }
    };

    private View.OnClickListener addProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The add screen receives this fragment itself, whereas the info screen passes its
            // parent fragment.
            CabAddProfileFragment.newInstance(CabProfilesFragment.this);
        }
    };



    public static CabProfilesFragment newInstance(Context context, FragmentManager manager) {
        CabProfilesFragment fragment = new CabProfilesFragment();
        String title = context.getString(R.string.tab_personal_cabinet);

        // Replaces whatever is in details_container and tags it "profiles".
        // commitAllowingStateLoss lets this run even after state was saved, in which case the
        // change may not be restored.
        manager.beginTransaction()
                .replace(R.id.details_container, fragment, "profiles")
                .setBreadCrumbTitle(title)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
        return fragment;
    }

    public static void setUpdateRequired() {
        isUpdateRequired = true;
    }

    public static void setUpdateRequired(boolean isNeedUpdate) {
        isUpdateRequired = isNeedUpdate;
    }
}
