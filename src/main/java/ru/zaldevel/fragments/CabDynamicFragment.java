/*
 * Plots how a single test's value and its reference range change over one person's orders. On a
 * first start it fetches the order history, keeps only orders for the profile's full name, then
 * requests their results one order at a time. Results that have a graph are collected into
 * orderResults until the queue is empty. The user then picks an analysis and a test through
 * SelectItemActivity; setAnalysis, setTest and setResults run in that chain, and setResults either
 * hides the chart or draws it. The queue, collected results and both selections are saved across
 * recreation, so a restored fragment with orders present skips loading. setProfile has to be
 * called before the history answer arrives.
 */
package ru.zaldevel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.charts.ChartView;
import ru.zaldevel.charts.LabelSeries;
import ru.zaldevel.charts.LinearSeries;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.OrderResultItem;
import ru.zaldevel.model.OrderResultsArray;
import ru.zaldevel.model.OrdersArray;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.SelectItemActivity;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;

public class CabDynamicFragment extends Fragment implements ProfileDataInterface {

    private static final String KEY_ORDERS = "orders";
    private static final String KEY_ORDER_RESULTS = "orderResults";
    private static final String KEY_ANALYSIS = "analysis";
    private static final String KEY_TEST = "test";

    private static final int REQ_SELECT_ANALYSIS = 1;
    private static final int REQ_SELECT_TEST = 2;

    private static final int CHART_LINE_WIDTH = 2;
    private static final int CHART_X_STEP = 100;
    private static final int LEGEND_TEXT_SIZE = 14;


    private ProfilePersonalData profile = null;
    private OrdersArray orders = null;
    private OrderResultsArray orderResults = new OrderResultsArray();
    private String uId = null;
    private String analysis = null;
    private String test = null;

    private RelativeLayout rlAnalysis = null;
    private TextView tvAnalysis = null;
    private RelativeLayout rlTest = null;
    private TextView tvTest = null;
    private TextView tvName = null;
    private HorizontalScrollView svChart = null;
    private ChartView chartView = null;
    private LinearLayout llLegend = null;
    private TextView tvTestLegend = null;


    /**
     * A null history stops loading here; otherwise the filtered list becomes the queue, and since
     * orders is now non-null, loadData moves on to requesting results.
     */
    private HelixCallListener ordersLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            orders = result.getData(OrdersArray.class);
            if (orders == null) return;

            // profile is read here, so it must already be set.
            orders = orders.getOrdersByUser(profile.getFullName());
            if (orders.isEmpty()) setAnalysis(null, true);
            else loadData();
        }
    };

    private HelixCallListener resultsLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            OrderResultsArray oResults = result.getData(OrderResultsArray.class);
            // An order whose answer has no data is skipped, as a failed one is.
            if (oResults != null) {
                oResults = oResults.getResultsWithGraph();
                orderResults.addAll(oResults);
            }
            // loadData removed the order before requesting it. With orders A, B and C, three
            // requests are made and setAnalysis runs after the third answer.
            if (orders.isEmpty()) setAnalysis(null, true);
            else loadData();
        }

        // An error is handled like an empty answer, so the remaining orders still load.
        @Override
        protected void processError(JsResult result) {
            if (orders.isEmpty()) setAnalysis(null, true);
            else loadData();
        }
    };


    private View.OnClickListener analysisClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Offers every analysis found in the collected results and starts the picker from the
            // parent fragment.
            SelectItemActivity.show(getParentFragment(), SelectItemActivity.MODE_ANALYSIS,
                    orderResults.getAnalyses(), analysis, REQ_SELECT_ANALYSIS);
        }
    };


    private View.OnClickListener testClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The test list depends on the chosen analysis, so nothing opens until one is set.
            if (TextUtils.isEmpty(analysis)) return;
            SelectItemActivity.show(getParentFragment(), SelectItemActivity.MODE_TEST,
                    orderResults.getTests(analysis), test, REQ_SELECT_TEST);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_cab_dynamic, container, false);

        rlAnalysis = v.findViewById(R.id.rl_analysis);
        tvAnalysis = v.findViewById(R.id.tv_analysis);
        rlTest = v.findViewById(R.id.rl_test);
        tvTest = v.findViewById(R.id.tv_test);
        tvName = v.findViewById(R.id.tv_name);
        svChart = v.findViewById(R.id.sv_chart);
        chartView = v.findViewById(R.id.chart_view);
        llLegend = v.findViewById(R.id.ll_legend);
        tvTestLegend = v.findViewById(R.id.tv_test_legend);

        rlAnalysis.setOnClickListener(analysisClickListener);
        rlTest.setOnClickListener(testClickListener);

        // Both pickers stay disabled until setAnalysis has worked out how many choices exist.
        rlAnalysis.setEnabled(false);
        rlTest.setEnabled(false);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        uId = Settings.getInstance().getUserId();
        ordersLoadListener.register(this);
        resultsLoadListener.register(this);

        // A saved state replaces orderResults with the stored collection.
        if (savedInstanceState != null) {
            orders = (OrdersArray)savedInstanceState.getSerializable(KEY_ORDERS);
            orderResults = (OrderResultsArray)savedInstanceState.getSerializable(KEY_ORDER_RESULTS);
            analysis = savedInstanceState.getString(KEY_ANALYSIS);
            test = savedInstanceState.getString(KEY_TEST);
        }

        // A null orders means the history was never loaded.
        if (orders == null) loadData();
        else setAnalysis(analysis, false);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ORDERS, orders);
        outState.putSerializable(KEY_ORDER_RESULTS, orderResults);
        outState.putSerializable(KEY_ANALYSIS, analysis);
        outState.putSerializable(KEY_TEST, test);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        // The picker returns its choice in the "selectedItem" extra; an empty choice is ignored.
        final String selectedItem = data.getStringExtra("selectedItem");
        if (TextUtils.isEmpty(selectedItem)) return;

        switch (requestCode) {
            // A new analysis clears the test; a new test keeps the analysis.
            case REQ_SELECT_ANALYSIS: setAnalysis(selectedItem, true); break;
            case REQ_SELECT_TEST: setTest(selectedItem); break;
        }
    }


    @Override
    public void setProfile(ProfilePersonalData profile) {
        this.profile = profile;
    }


    /**
     * Works in two phases: with no orders yet it fetches the history; otherwise it takes the head
     * of the queue, removes it and requests that order's results. An empty queue makes no request.
     */
    private void loadData() {
        if (orders == null) {
            ProfileService.getProfileOrdersHistory(uId, false, true, ordersLoadListener);
        } else {
            if (orders.isEmpty()) return;
            final Order order = orders.get(0);
            orders.remove(0);
            ProfileService.getResultsToHtml(uId, order.getOrderNumber(), order.getLastName(), order.getFirstName(),
                    order.getMiddleName(), order.isReady(getActivity()), resultsLoadListener);
        }
    }


    private void setAnalysis(String analysis, boolean resetTest) {
        final ArrayList<String> analyses = orderResults.getAnalyses();
        // A single analysis is picked automatically; the picker is enabled only when there is more
        // than one to choose from.
        if (TextUtils.isEmpty(analysis) && analyses.size() == 1) analysis = analyses.get(0);
        this.analysis = analysis;
        final boolean enabled = analyses.size() > 1;
        rlAnalysis.setEnabled(enabled);
        setText(tvAnalysis, analysis, R.string.select_analysis, enabled);

        // With resetTest false the restored or current test is kept and checked against the new
        // analysis's tests.
        if (resetTest) test = null;
        setTest(test);
    }


    private void setTest(String test) {
        // With no analysis the test list is empty, so the test picker stays disabled.
        final ArrayList<String> tests = !TextUtils.isEmpty(analysis) ? orderResults.getTests(analysis) : new ArrayList<String>();
        if (TextUtils.isEmpty(test) && tests.size() == 1) test = tests.get(0);
        this.test = test;
        final boolean enabled = tests.size() > 1;
        rlTest.setEnabled(enabled);
        setText(tvTest, test, R.string.select_test, enabled);
        setResults();
    }


    private void setText(TextView tv, String text, int defaultText, boolean enabled) {
        final boolean hasText = !TextUtils.isEmpty(text);
        if (hasText) tv.setText(text);
        else tv.setText(defaultText);
        // Dark text for a chosen value, light grey for a hint whose picker is enabled, and grey
        // for a hint on a disabled picker.
        final int textColor = hasText ? R.color.dark_text
                : enabled ? R.color.light_grey_text : R.color.grey_text;
        tv.setTextColor(getResources().getColor(textColor));
    }


    private void setResults() {
        if (TextUtils.isEmpty(analysis) || TextUtils.isEmpty(test)) {
            showChart(false);
            return;
        }

        final OrderResultsArray data = orderResults.getResults(analysis, test);

        // The chosen pair can have no points, for example after a restore, so the chart is hidden.
        if (data.isEmpty()) {
            showChart(false);
            return;
        }

        showChart(true);
        tvName.setText(String.format("%1$s (%2$s)", analysis, test));
        tvTestLegend.setText(test);
        updateChart(data);
    }


    private void showChart(boolean show) {
        // A message appears only when the chart is hidden and the history has loaded: "no values"
        // when both pickers are disabled, otherwise a prompt to select. While loading the text is
        // empty.
        final String name = !show && orders != null
                ? getString(!rlAnalysis.isEnabled() && !rlTest.isEnabled()
                ? R.string.dynamic_no_values : R.string.dynamic_select_values)
                : "";
        tvName.setText(name);
        final int visibility = show ? View.VISIBLE : View.GONE;
        svChart.setVisibility(visibility);
        llLegend.setVisibility(visibility);
    }


    private void updateChart(final OrderResultsArray data) {
        final int colorLow = getResources().getColor(R.color.chart_low_color);
        final int colorEntry = getResources().getColor(R.color.chart_entry_color);
        final int colorHigh = getResources().getColor(R.color.chart_high_color);
        final int colorBg = getResources().getColor(R.color.screen_bg);
        final int colorTextLabels = getResources().getColor(R.color.dark_text);
        final float lineWidth = UiHelper.dpToPx(getActivity(), CHART_LINE_WIDTH);
        final float textSize = UiHelper.spToPx(getActivity(), LEGEND_TEXT_SIZE);
        final int xStep = Math.round(UiHelper.dpToPx(getActivity(), CHART_X_STEP));
        // data is non-empty here, as setResults checks that. A percent sign in the units is
        // doubled so String.format prints it, so units "%" give "%.1f %%" and a value 12.5 prints
        // as "12.5 %".
        final String legendFormat = "%.1f " + data.get(0).getUnits().replace("%", "%%");

        // Points are spaced xStep apart. Example at density 3 on a 1080px screen: xStep is 300 and
        // the available width is 1032. Three points take 900 and fit, so x starts at 216 (points at
        // 216, 516, 816). Five points take 1500, so the chart widens to 1500 and scrolls, starting
        // at 150.
        int x = xStep / 2;
        final int screenWidth =
                getResources().getDisplayMetrics().widthPixels - UiHelper.dpToPx(getActivity(), 16);
        final int dataWidth = data.size() * xStep;

        // A width of 0 is passed when all points fit the screen.
        if (dataWidth > screenWidth) chartView.setChartWidth(dataWidth);
        else {
            chartView.setChartWidth(0);
            x = (screenWidth - dataWidth + xStep) / 2;
        }

        final LinearSeries sLow = new LinearSeries(colorLow, lineWidth, colorBg, textSize, legendFormat);
        final LinearSeries sEntry = new LinearSeries(colorEntry, lineWidth, colorBg, textSize, legendFormat);
        final LinearSeries sHigh = new LinearSeries(colorHigh, lineWidth, colorBg, textSize, legendFormat);
        final LabelSeries sLabelsBottom = new LabelSeries(LabelSeries.Position.BOTTOM, colorTextLabels, textSize);
        final LabelSeries sLabelsLeft = new LabelSeries(LabelSeries.Position.LEFT, colorTextLabels, textSize);
        // The starting extremes let the first item set both bounds; the range covers every
        // reference low and high as well as every entry.
        double entryMin = Double.MAX_VALUE;
        double entryMax = -Double.MAX_VALUE;

        for (OrderResultItem it : data) {
            final double low = it.getDoubleRefLo();
            final double high = it.getDoubleRefHi();
            entryMin = Math.min(Math.min(entryMin, low), it.getEntry());
            entryMax = Math.max(Math.max(entryMax, high), it.getEntry());

            sLow.addPoint(new LinearSeries.LinearPoint(x, low));
            sEntry.addPoint(new LinearSeries.LinearPoint(x, it.getEntry()));
            sHigh.addPoint(new LinearSeries.LinearPoint(x, high));
            // Each point gets a date label along the bottom axis.
            sLabelsBottom.addPoint(new LabelSeries.LabelPoint(x, low, it.getFormattedDate()));
            x += xStep;
        }

        // Pad the Y range by a fifth; a non-negative range is not padded below zero
        final double rangeMarginY = (entryMax - entryMin) / 5;
        // With min 1 and max 11 the margin is 2, so min drops to 0, not -1, and max becomes 13.
        // With -5 and 5 the range becomes -7 to 7. When all values are equal the margin is 0.
        if (entryMin >= 0 && entryMin - rangeMarginY < 0) entryMin = 0;
        else entryMin -= rangeMarginY;
        entryMax += rangeMarginY;

        // Gives one label per vertical grid line plus the two ends, evenly spaced from entryMin to
        // entryMax. With 3 grid lines and the range 0 to 13 there are 5 labels: 0, 3.25, 6.5, 9.75
        // and 13.
        final int labelsYCount = chartView.getGridLinesVertical() + 2;
        for (int i = 0; i < labelsYCount; i++) {
            final double value = entryMin + i * (entryMax - entryMin) / (labelsYCount - 1);
            sLabelsLeft.addPoint(new LabelSeries.LabelPoint(0, value, String.format(legendFormat, value)));
        }

        // Old series are cleared first, so picking another test does not stack lines on the chart.
        chartView.clearSeries();
        chartView.addSeries(sLow);
        chartView.addSeries(sEntry);
        chartView.addSeries(sHigh);
        chartView.addSeries(sLabelsBottom);
        chartView.addSeries(sLabelsLeft);

        chartView.setRangeY(entryMin, entryMax);
        chartView.update();
    }
}
