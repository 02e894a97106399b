package com.mellelia.eng.alwayshome.client.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.model.usage.UsageData;
import com.mellelia.eng.alwayshome.client.usage.activity.UsageActivity;
import com.tornevo.service.AppxTrafficService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Raw traffic samples rolled up into day, week and month files, and the usage chart that reads
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void aDaysSamplesBecomeTheDayWeekAndMonthFilesThatTheChartsRead() throws Exception {
        DataManager manager = new DataManager();
        String day = manager.getSystemTime("yyyy-MM-dd");
        File folder = new File(Environment.getExternalStorageDirectory(), "AppX-Traffic");
        folder.mkdirs();
        String dd = manager.getSystemTime("dd");
        try (FileWriter raw = new FileWriter(new File(folder, day + "-data.txt"))) {
            // Each line holds day-hour, download and upload. Hour 8 sums to 1.00+2.00=3.00 down
            // and 0.50+0.25=0.75 up. The day totals are 3.25 down and 1.00 up.
            raw.write(dd + "-08 1.00 0.50\r\n" + dd + "-08 2.00 0.25\r\n" + dd + "-09 0.25 0.25\r\n");
        }

        // An empty intent is enough to trigger the roll-up of today's raw file.
        new AppxTrafficService().onReceive(RuntimeEnvironment.getApplication(), new Intent());

        UsageData hours = usage(24);
        assertTrue(manager.getFormData(hours, day));
        assertEquals(3.00f, hours.download[8], 0.001f);
        assertEquals(0.75f, hours.upload[8], 0.001f);
        assertEquals(0.25f, hours.download[9], 0.001f);

        UsageData week = usage(7);
        // The week file is keyed by week-year and week number. Calendar counts Sunday as 1, so
        // Sunday fills slot 0.
        assertTrue(manager.getFormData(week, manager.getSystemTime("YYYY-w")));
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertEquals(3.25f, week.download[weekday - 1], 0.001f);
        assertEquals(1.00f, week.upload[weekday - 1], 0.001f);

        UsageData month = usage(31);
        assertTrue(manager.getFormData(month, manager.getSystemTime("yyyy-MM")));
        int dayOfMonth = Integer.parseInt(new SimpleDateFormat("dd").format(new Date()));
        // Slot dayOfMonth-1 holds the whole day's 3.25.
        assertEquals(3.25f, month.download[dayOfMonth - 1], 0.001f);

        // The usage screen draws the day's file on its first chart.
        UsageActivity usageScreen = Robolectric.buildActivity(UsageActivity.class).setup().get();
        LineChart daily = usageScreen.findViewById(R.id.chart);
        // Point index 8 is the 8 o'clock hour.
        Entry eightOClock = daily.getData().getDataSetByIndex(0).getValues().get(8);
        assertEquals(3.00f, eightOClock.getY(), 0.001f);

        // Only the current tab is bold.
        android.widget.RadioGroup tabs = usageScreen.findViewById(R.id.tab_bar);
        // Switching away and back must reset the weekly tab to the default typeface.
        tabs.check(R.id.weekly);
        tabs.check(R.id.daily);
        assertEquals(android.graphics.Typeface.DEFAULT, ((android.widget.TextView) usageScreen.findViewById(R.id.weekly)).getTypeface());
    }

    private static UsageData usage(int slots) {
        UsageData data = new UsageData();
        data.download = new float[slots];
        data.upload = new float[slots];
        return data;
    }
}
