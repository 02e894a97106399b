/*
 * Draws a line chart of download and upload usage for one period: the current day by hour, week by
 * day, or month by day. The period is an int "type" that getInstance puts in the arguments bundle
 * and that onActivityCreated reads back before calling init. init builds a date key for the
 * current time, sizes the arrays, and asks DataManager for the data. Only when getFormData returns
 * true does setData turn the arrays into chart entries whose x values start at 1. The inflated
 * view is cached in mView, and styling and the axis formatter are applied only on the first
 * setData.
 */
package com.mellelia.eng.alwayshome.client.usage.fragment;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;
import com.mellelia.eng.alwayshome.client.model.usage.UsageData;
import com.mellelia.eng.alwayshome.client.usage.DataManager;

import java.util.ArrayList;
import java.util.Calendar;

public class ChartFragment extends BaseFragment{

    /**
     * Labels for the weekly x axis, read as weekX[x - 1], so x = 1 shows "Sun" and x = 7 shows the
     * last label.
     */
    public String[] weekX = new String[]{"Sun", "Mon", "Tue", "Wed", "Thur", "Fir", "Sat"};
    public static final int DAILY = 0;
    public static final int WEEKLY = 1;
    public static final int MONTHLY = 2;
    /**
     * Stays 0, which is DAILY, when no arguments bundle is set.
     */
    private int type;

    private LineChart mChart;
    private View mView;

    /**
     * The "type" key written here must match the one read in onActivityCreated.
     */
    public static ChartFragment getInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        ChartFragment fragment = new ChartFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance. A later onCreateView returns the
        // same view, with its chart and data.
        if(mView == null) {
            mView = inflater.inflate(R.layout.layout_chart, container, false);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");
        }
        init();
    }

    private void init() {

        // Runs from onActivityCreated, after onCreateView has set mView, so the lookup has a view
        // to search.
        mChart = (LineChart) mView.findViewById(R.id.chart);

        Calendar.getInstance();
        switch (type) {
            case DAILY:
                DataManager manager = new DataManager();
                UsageData d1 = new UsageData();
                // The day key uses the yyyy-MM-dd pattern, and both arrays get 24 slots, one per
                // hour, before getFormData is called. If getFormData returns false, the chart is
                // not given data.
                String h_date = manager.getSystemTime("yyyy-MM-dd");
                d1.download = new float[24];
                d1.upload = new float[24];
                if (manager.getFormData(d1, h_date)) {
                    setData(d1.download, d1.upload);
                }
                break;
            case WEEKLY:
                DataManager manager1 = new DataManager();
                UsageData d2 = new UsageData();
                // The key is the week-based year plus the week-of-year number.
                String d_date = manager1.getSystemTime("YYYY-w");
                d2.download = new float[7];
                d2.upload = new float[7];
                if (manager1.getFormData(d2, d_date)) {
                    setData(d2.download, d2.upload);
                }
                break;
            case MONTHLY:
                DataManager manager2 = new DataManager();
                UsageData d3 = new UsageData();
                String m_date = manager2.getSystemTime("yyyy-MM");
                // Always 31 slots, whatever the month's length, so the x axis runs 1 to 31 every
                // month.
                d3.download = new float[31];
                d3.upload = new float[31];
                if (manager2.getFormData(d3, m_date)) {
                    setData(d3.download, d3.upload);
                }
                break;
        }
    }

    /**
     * 给表格设置数据
     *
     * @param downloadArr 下载数据
     * @param uploadArr   上传数据
     */
    private void setData(float[] downloadArr, float[] uploadArr) {

        ArrayList<Entry> yValsLine = new ArrayList<>();
        // x runs from 1 to the array length, and entry x holds element x - 1. For a 24-slot day
        // this gives x = 1 to 24, with x = 1 holding downloadArr[0].
        for (int i = 1; i < downloadArr.length + 1; i++) {
            yValsLine.add(new Entry(i, downloadArr[i - 1]));
        }

        ArrayList<Entry> yValsLine2 = new ArrayList<>();
        for (int i = 1; i < uploadArr.length + 1; i++) {
            yValsLine2.add(new Entry(i, uploadArr[i - 1]));
        }

        // If the chart already has data, its download and upload sets get the new values. The axis
        // setup stays as it is.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            // Relies on the order set up in the else branch below: set 0 is download and set 1 is
            // upload.
            LineDataSet set = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set.setValues(yValsLine);
            ((LineDataSet) mChart.getData().getDataSetByIndex(1)).setValues(yValsLine2);
            // The data must recompute its bounds and the chart its axes before the new values show
            // correctly.
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // The highlight line is dashed, with 10-pixel dashes and 5-pixel gaps.
            LineDataSet set1 = new LineDataSet(yValsLine, "Dwnload(Mbytes)");
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(Color.GREEN);
            set1.setCircleColor(Color.GREEN);
            set1.setValueTextColor(Color.LTGRAY);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setFillAlpha(200);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);

            LineDataSet set2 = new LineDataSet(yValsLine2, "Upload(Mbytes)");
            set2.enableDashedHighlightLine(10f, 5f, 0f);
            set2.setColor(Color.RED);
            set2.setCircleColor(Color.RED);
            set2.setValueTextColor(Color.LTGRAY);
            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setDrawCircleHole(false);
            set2.setValueTextSize(9f);
            set2.setFillAlpha(200);
            set2.setFormLineWidth(1f);
            set2.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set2.setFormSize(15.f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            dataSets.add(set2);
            LineData data = new LineData(dataSets);
            // Turns off the number labels on each point for both sets.
            data.setDrawValues(false);

            XAxis xAxis = mChart.getXAxis();
            // The formatter reads type when it formats each label. For WEEKLY, a whole value maps
            // to a day name: 3.0 gives weekX[2] = "Tue", and a fractional value such as 2.5 gives
            // an empty label. For the other periods the value is cut to an int, so 12.0 shows
            // "12".
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    if (type == WEEKLY) {
                        if(value - (int)value == 0) return weekX[(int) value - 1];
                        return "";
                    }
                    return "" + (int) value;
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);

            // The right axis is hidden, so only the left axis shows values, in white.
            YAxis yAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);
            yAxis.setEnabled(false);

            YAxis yAxis1 = mChart.getAxis(YAxis.AxisDependency.LEFT);
            yAxis1.setTextColor(Color.WHITE);

            // Passing null removes the chart's description label.
            mChart.setDescription(null);

            Legend legend = mChart.getLegend();
            legend.setTextColor(Color.WHITE);

            // With dragging and scaling off, the whole period stays in view.
            mChart.setDragEnabled(false);
            mChart.setScaleEnabled(false);
            // invalidate makes the chart redraw with the new data.
            mChart.setData(data);
            mChart.invalidate();
        }
    }
}
