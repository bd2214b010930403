/*
 * Shows one center's details in two tabs, info and map, each backed by a child fragment.
 * newInstance stores the center in the arguments, calls UiHelper.popBackStack on the parent's
 * manager and adds the new fragment through HelixUtils. onCreateView reuses the view that this
 * instance inflated before. onActivityCreated finds both child fragments, gives each the center
 * and opens the info tab. setActiveTab keeps the button selection and the child fragments'
 * visibility in step inside one transaction.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briletec.controls.AutoResizeTextView;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.model.Center;
import ru.zaldevel.utils.HelixUtils;

public class AddrItemFragment extends Fragment {
    private static final String KEY_CENTER = "center";

    private View cachedView = null;

    /**
     * Index 0 is the info button and index 1 the map button, matching the tabIndex values used by
     * setActiveTab.
     */
    private AutoResizeTextView[] tabButtons = new AutoResizeTextView[2];
    private AddrItemInfoFragment infoFragment = null;
    private AddrMapFragment mapFragment = null;

    /**
     * The arguments are set only by newInstance, so this depends on the fragment having been
     * created there.
     */
    private Center getCenter() {
        Bundle args = getArguments();
        return (Center)args.getSerializable(KEY_CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept by this instance, which may create its view again. A view can't be added
        // while it still has a parent, so it is detached from the previous container first.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null) {
                parent.removeView(cachedView);
            }
        }

        // If inflation fails, the view inflated earlier by this instance is reused instead.
        try {
            cachedView = inflater.inflate(R.layout.fragment_addr_item, container, false);
        } catch (InflateException e) {
        /* keep the previously inflated view */
        }

        tabButtons[0] = cachedView.findViewById(R.id.btn_item_info);
        tabButtons[1] = cachedView.findViewById(R.id.btn_item_map);

        for (AutoResizeTextView button : tabButtons) {
            button.setOnClickListener(tabClickListener);
        }

        return cachedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Center center = getCenter();

        FragmentManager fm = getChildFragmentManager();
        // Both children are looked up by container id in the child fragment manager. The casts
        // require those containers to hold exactly these fragment types.
        infoFragment = (AddrItemInfoFragment)fm.findFragmentById(R.id.fr_addr_item_info);
        // AddrItemInfoFragment uses its center field when it loads, so the center is handed over
        // here.
        infoFragment.setCenter(center);

        mapFragment = (AddrMapFragment)fm.findFragmentById(R.id.fr_addr_item_map);
        mapFragment.setMarker(center);

        // The info tab is opened each time the activity is created, including after recreation.
        setActiveTab(0);
    }

    private void setActiveTab(int tabIndex) {
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(i == tabIndex);
        }

        FragmentManager fm = getChildFragmentManager();
        // Any index other than 0 shows the map. Hiding and showing in the same transaction keeps
        // exactly one child visible.
        Fragment shownFragment = tabIndex == 0 ? infoFragment : mapFragment;
        Fragment hiddenFragment = tabIndex == 0 ? mapFragment : infoFragment;

        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(hiddenFragment);
        ft.show(shownFragment);
        // commitAllowingStateLoss lets a tab switch run even after state has been saved. In that
        // case the switch may not be restored.
        ft.commitAllowingStateLoss();
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks from any other view id fall through the switch and change nothing.
            switch (view.getId()) {
                case R.id.btn_item_info:
                    setActiveTab(0);
                    break;

                case R.id.btn_item_map:
                    setActiveTab(1);
                    break;
            }
        }
    };

    public static AddrItemFragment newInstance(Fragment parent, boolean isAllowAnimation, Center center) {
        FragmentManager fm = parent.getFragmentManager();
        UiHelper.popBackStack(fm);

        AddrItemFragment f = new AddrItemFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CENTER, center);
        f.setArguments(args);

        // center must be non-null here, because its name is read.
        HelixUtils.addDetailsFragment(fm, f, center.getName(), isAllowAnimation, true);

        return f;
    }
}
