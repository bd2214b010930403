package ru.zaldevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briletec.controls.AutoResizeTextView;

import ru.zaldevel.R;
import ru.zaldevel.model.PreOrderNumber;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.utils.HelixUtils;

/**
 * One profile: its data on top, and tabs for its orders, dynamics and pre-orders. The children are
 * nested fragments of the layout and get the profile as they attach.
 */
public class CabProfileFragment extends Fragment {

    private static final String KEY_PROFILE = "profile";
    private static final String KEY_NEW_ORDER_NUMBER = "newOrderNumber";
    private static final String KEY_CURRENT_TAB = "currentTab";

    /**
     * Tab index of the pre-orders, opened first when a new pre-order number is passed.
     */
    private static final int TAB_PRE_ORDERS = 2;

    private AutoResizeTextView[] tabButtons = new AutoResizeTextView[3];
    private Fragment[] tabFragments = new Fragment[3];
    private int currentTab = 0;

    private ProfilePersonalData getProfile() {
        return (ProfilePersonalData) getArguments().getSerializable(KEY_PROFILE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(KEY_CURRENT_TAB);
        } else if (getArguments().getSerializable(KEY_NEW_ORDER_NUMBER) != null) {
            currentTab = TAB_PRE_ORDERS;
        }
        // The pre-order form starts from the profile opened last.
        ProfilePersonalData.setCurrentProfileId(getProfile().getId());
    }

    /**
     * Runs before the child's onCreate, also for children restored inside super.onCreate, so the
     * profile is read from the arguments here.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        if (childFragment instanceof ProfileDataInterface) {
            ((ProfileDataInterface) childFragment).setProfile(getProfile());
        }
        if (childFragment instanceof CabPreOrdersFragment) {
            ((CabPreOrdersFragment) childFragment).setNewPreOrder(
                    (PreOrderNumber) getArguments().getSerializable(KEY_NEW_ORDER_NUMBER));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cab_profile, container, false);

        // Array order fixes the tab index: orders, dynamics, pre-orders.
        tabButtons[0] = view.findViewById(R.id.btn_orders);
        tabButtons[1] = view.findViewById(R.id.btn_dynamic);
        tabButtons[2] = view.findViewById(R.id.btn_pre_orders);
        for (int i = 0; i < tabButtons.length; i++) {
            final int index = i;
            tabButtons[i].setOnClickListener(v -> setActiveTab(index));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        tabFragments[0] = fm.findFragmentById(R.id.fr_orders);
        tabFragments[1] = fm.findFragmentById(R.id.fr_dynamic);
        tabFragments[2] = fm.findFragmentById(R.id.fr_pre_orders);

        // Also after the view is recreated on return from the back stack.
        setActiveTab(currentTab);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB, currentTab);
    }

    /**
     * The children start activities for results through this fragment (CabDynamicFragment), so the
     * results are handed on to them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        for (Fragment child : getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setActiveTab(int index) {
        currentTab = index;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(i == index);
            if (i == index) {
                ft.show(tabFragments[i]);
            } else {
                ft.hide(tabFragments[i]);
            }
        }
        // A tab switch may come after the state is saved; it is kept in currentTab anyway.
        ft.commitAllowingStateLoss();
    }

    public static CabProfileFragment newInstance(FragmentManager fm, ProfilePersonalData profile) {
        return newInstance(fm, profile, null);
    }

    /**
     * Shows the profile as a details screen on the back stack. A non-null newOrderNumber opens the
     * pre-orders tab with that pre-order marked as new.
     */
    public static CabProfileFragment newInstance(FragmentManager fm, ProfilePersonalData profile,
                                                 PreOrderNumber newOrderNumber) {
        CabProfileFragment fragment = new CabProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_PROFILE, profile);
        args.putSerializable(KEY_NEW_ORDER_NUMBER, newOrderNumber);
        fragment.setArguments(args);

        HelixUtils.addDetailsFragment(fm, fragment, profile.getFullName(), false, true);

        return fragment;
    }
}
