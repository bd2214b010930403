/*
 * Shows one center's address, metro, route, up to three images, a message and a schedule.
 * setCenter must supply the center before onActivityCreated. onActivityCreated registers the five
 * listeners, restores any saved data and draws every section. If no center info is held yet, it
 * starts five AddrService requests. Each listener stores its result in a field and redraws its own
 * section. The two schedule responses merge into one CenterSchedulesArray, which is drawn once it
 * reports isLoaded. The loaded fields are saved with the instance state, so recreation redraws
 * them without new requests.
 */
package ru.zaldevel.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.briletec.controls.ImageViewEx;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.SimpleCallListener;

import ru.zaldevel.R;
import ru.zaldevel.model.Center;
import ru.zaldevel.model.CenterImages;
import ru.zaldevel.model.CenterSchedulesArray;
import ru.zaldevel.screens.ImageActivity;
import ru.zaldevel.screens.adapters.CenterSchedulesAdapter;
import ru.zaldevel.server.AddrService;
import ru.zaldevel.server.HelixCallListener;

public class AddrItemInfoFragment extends Fragment {
    private static final String KEY_CENTER_INFO = "centerInfo";
    private static final String KEY_CENTER_IMAGES = "centerImages";
    private static final String KEY_CENTER_MESSAGE = "centerMessage";
    private static final String KEY_CENTER_SCHEDULES = "centerSchedules";

    private ScrollView svMain = null;

    private TextView tvAddress = null;
    private TextView tvAddressKey = null;
    private TextView tvMetro = null;
    private TextView tvMetroKey = null;
    private TextView tvRoute = null;
    private TextView tvRouteKey = null;

    private ImageViewEx ivFirst = null;
    private ImageViewEx ivSecond = null;
    private ImageViewEx ivThird = null;

    private TextView tvMessage = null;

    private LinearLayout llSchedule = null;

    /**
     * Loaded details from the server, as opposed to center, which is the center passed in. Whether
     * this is null decides if the data is requested again.
     */
    private Center centerInfo = null;
    private Center center = null;
    private CenterImages centerImages = null;
    private String centerMessage = null;
    private CenterSchedulesArray centerSchedules = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addr_item_info, container, false);

        svMain = view.findViewById(R.id.sv_main);

        tvAddress = view.findViewById(R.id.tv_address);
        tvAddressKey = view.findViewById(R.id.tv_address_key);
        tvMetro = view.findViewById(R.id.tv_metro);
        tvMetroKey = view.findViewById(R.id.tv_metro_key);
        tvRoute = view.findViewById(R.id.tv_route);
        tvRouteKey = view.findViewById(R.id.tv_route_key);

        ivFirst = view.findViewById(R.id.iv_first);
        ivSecond = view.findViewById(R.id.iv_second);
        ivThird = view.findViewById(R.id.iv_third);

        ivFirst.setOnClickListener(imageClickListener);
        ivSecond.setOnClickListener(imageClickListener);
        ivThird.setOnClickListener(imageClickListener);

        tvMessage = view.findViewById(R.id.tv_message);

        llSchedule = view.findViewById(R.id.ll_schedule);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All listeners are registered before any request below can deliver to them.
        centerLoadListener.register(this);
        imagesLoadListener.register(this);
        messageLoadListener.register(this);
        scheduleLoadListener.register(this);
        servScheduleLoadListener.register(this);

        // Saved values replace whatever this instance held. Without a bundle, the fields keep what
        // setCenter left.
        if (savedInstanceState != null) {
            centerInfo = (Center)savedInstanceState.getSerializable(KEY_CENTER_INFO);
            centerImages = (CenterImages)savedInstanceState.getSerializable(KEY_CENTER_IMAGES);
            centerMessage = savedInstanceState.getString(KEY_CENTER_MESSAGE);
            centerSchedules = (CenterSchedulesArray)savedInstanceState.getSerializable(KEY_CENTER_SCHEDULES);
        }

        // Drawing first clears or hides each section whose data is still null, so views from
        // another center don't stay on screen while loading.
        setInfo();
        setImages();
        setMessage();
        setSchedule();

        // Only centerInfo decides whether to reload. When it is present, images, message and
        // schedules are shown as held, even if some of them are null.
        if (centerInfo == null) {
            svMain.fullScroll(ScrollView.FOCUS_UP);
            // A fresh array is needed before either schedule listener adds into it. It replaces
            // any earlier schedules.
            centerSchedules = new CenterSchedulesArray();
            // center must already be set by setCenter, since its name and city are read here.
            AddrService.getCenterInfo(center.getName(), center.getCity(), centerLoadListener);
            AddrService.getCenterImages(center.getName(), imagesLoadListener);
            AddrService.getCenterMessage(center.getName(), messageLoadListener);
            AddrService.getCenterSchedule(center.getName(), scheduleLoadListener);
            AddrService.getCenterServicesSchedule(center.getCity(), center.getName(), servScheduleLoadListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CENTER_INFO, centerInfo);
        outState.putSerializable(KEY_CENTER_IMAGES, centerImages);
        // A String is Serializable, so storing it this way lets getString read it back on restore.
        outState.putSerializable(KEY_CENTER_MESSAGE, centerMessage);
        outState.putSerializable(KEY_CENTER_SCHEDULES, centerSchedules);
    }

    public void setCenter(Center center) {
        // Cached data is dropped only when the new center's name differs. For example, with info
        // loaded for "A", setCenter for "B" clears all four fields, while setCenter for "A" keeps
        // them and no request is made.
        if (centerInfo != null && !centerInfo.getName().equals(center.getName())) {
            centerInfo = null;
            centerImages = null;
            centerMessage = null;
            centerSchedules = null;
        }

        this.center = center;
    }

    private HelixCallListener centerLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            // Fields are formatted once, when the data arrives, before they are shown.
            centerInfo = result.getData(Center.class);
            centerInfo.formatFields();

            setInfo();
        }
    };

    private HelixCallListener imagesLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            centerImages = result.getData(CenterImages.class);
            setImages();
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped view's tag holds the full-size URL set by setImage. It is passed along
            // with the list of all full images.
            ImageActivity.show(AddrItemInfoFragment.this, centerImages.getFullImages(), (String)view.getTag());
        }
    };

    private HelixCallListener messageLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            centerMessage = result.getData(String.class);
            setMessage();
        }
    };

    private HelixCallListener scheduleLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            // Each schedule response adds its part to the shared array. While isLoaded is false
            // the part is only stored, so the list is drawn only after both parts have made it
            // true.
            centerSchedules.addSchedules(result.getData(CenterSchedulesArray.class));

            if (centerSchedules.isLoaded()) {
                setSchedule();
            }
        }
    };

    private HelixCallListener servScheduleLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            centerSchedules.addServSchedules(result.getData(CenterSchedulesArray.class));

            if (centerSchedules.isLoaded()) {
                setSchedule();
            }
        }
    };

    private void setInfo() {
        // A null centerInfo gives empty strings, which hide all three rows.
        setInfoState(tvAddressKey, tvAddress, centerInfo != null ? centerInfo.getAddress() : "");
        setInfoState(tvMetroKey, tvMetro, centerInfo != null ? centerInfo.getMetro() : "");
        setInfoState(tvRouteKey, tvRoute, centerInfo != null ? centerInfo.getEntry() : "");
    }

    private void setImages() {
        if (centerImages != null) {
            setImage(ivFirst, centerImages.getFirstMiniImg(), centerImages.getFirstFullImg());
            setImage(ivSecond, centerImages.getSecondMiniImg(), centerImages.getSecondFullImg());
            setImage(ivThird, centerImages.getThirdMiniImg(), centerImages.getThirdFullImg());
        } else {
            setImage(ivFirst, null, null);
            setImage(ivSecond, null, null);
            setImage(ivThird, null, null);
        }
    }

    private void setMessage() {
        // A null or empty message hides the view.
        tvMessage.setVisibility(!TextUtils.isEmpty(centerMessage) ? View.VISIBLE : View.GONE);
        tvMessage.setText(centerMessage);
    }

    private void setSchedule() {
        llSchedule.removeAllViews();

        // The layout has already been cleared, so null schedules leave the section empty.
        if (centerSchedules == null) return;

        // The adapter is used only to build row views. Each group header is added, followed by its
        // children, so every row is created at once inside the scroll view.
        CenterSchedulesAdapter adapter = new CenterSchedulesAdapter(getActivity(), centerSchedules);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            llSchedule.addView(adapter.getGroupView(i, false, null, null));

            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                llSchedule.addView(adapter.getChildView(i, j, false, null, null));
            }
        }
    }

    /**
     * The label and its value are shown or hidden together. An empty or null value also clears the
     * text.
     */
    private void setInfoState(TextView tvKey, TextView tvValue, String value) {
        if (!TextUtils.isEmpty(value)) {
            tvKey.setVisibility(View.VISIBLE);
            tvValue.setVisibility(View.VISIBLE);
            tvValue.setText(value);
        } else {
            tvKey.setVisibility(View.GONE);
            tvValue.setVisibility(View.GONE);
            tvValue.setText("");
        }
    }

    private void setImage(final ImageViewEx imageView, String miniUrl, String fullUrl) {
        // The view stays hidden unless its thumbnail loads, since only the success callback makes
        // it visible. The tag is set first, so any click after loading finds the full URL.
        imageView.setVisibility(View.GONE);
        imageView.setTag(fullUrl);
        imageView.setImageUrl(miniUrl, new SimpleCallListener() {
            @Override
            public void onSuccess(JsResult result) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap((Bitmap)result.getObject());
            }
        });
    }
}
