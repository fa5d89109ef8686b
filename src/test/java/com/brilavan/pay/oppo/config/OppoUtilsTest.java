package com.brilavan.pay.oppo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.brilavan.pay.manager.PayManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class OppoUtilsTest {
    private static final long DAY = 24 * 3600_000L;
    private OppoUtils utils;

    @Before
    public void setUp() {
        PayManagerImpl.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Drops the singleton so each test reads fresh stored state.
        OppoUtils.instance = null;
        utils = OppoUtils.getInstance();
    }

    @Test
    public void holidaysComeFromTheAssetByYearAndMonthDay() {
        // GregorianCalendar months are 0-based, so (2026, 4, 1) is May 1. A date counts as a
        // holiday only if its year and month-day are listed.
        assertTrue(OppoUtils.isHoliday(new GregorianCalendar(2026, 4, 1).getTime()));
        assertTrue(OppoUtils.isHoliday(new GregorianCalendar(2025, 9, 8).getTime()));
        assertFalse(OppoUtils.isHoliday(new GregorianCalendar(2026, 4, 6).getTime()));
        assertFalse(OppoUtils.isHoliday(new GregorianCalendar(2027, 4, 1).getTime()));
        // Bad JSON gives an empty list and a missing asset gives "", neither throws.
        assertTrue(OppoUtils.parseJSON2List("{bad").isEmpty());
        assertEquals("", OppoUtils.getJson(RuntimeEnvironment.getApplication(), "missing.json"));
    }

    @Test
    public void playTimeAndMonthAmountsArePerUserAndResetByPeriod() {
        // Saves add to the day's total per user: 1000 + 500 = 1500.
        utils.saveTotalGameTimeToday("", 1000);
        utils.saveTotalGameTimeToday("", 500);
        utils.saveTotalGameTimeToday("a", 200);
        assertEquals(1500, utils.getTotalGameTimeToday(""));
        assertEquals(200, utils.getTotalGameTimeToday("a"));
        // Moving the stored day back resets every user on the next save, so "" reads 0 and "a"
        // holds only the new 700.
        utils.setDate(System.currentTimeMillis() - 2 * DAY);
        utils.saveTotalGameTimeToday("a", 700);
        assertEquals(0, utils.getTotalGameTimeToday(""));
        assertEquals(700, utils.getTotalGameTimeToday("a"));

        // "" and "Visitor" share one month total. Moving the month back 40 days resets it on the
        // next save.
        utils.saveThisMonthAmount("", 30000);
        utils.saveThisMonthAmount("b", 100);
        assertEquals(30000, utils.getThisMonthAmount(""));
        assertEquals(30000, utils.getThisMonthAmount("Visitor"));
        utils.setMonth(System.currentTimeMillis() - 40 * DAY);
        utils.saveThisMonthAmount("b", 300);
        assertEquals(300, utils.getThisMonthAmount("b"));
        assertEquals(0, utils.getThisMonthAmount(""));
    }

    @Test
    public void pluginActivityNameFromBundleOrIntent() {
        Bundle b = new Bundle();
        b.putString("LAUNCH_COMPONENT", "a.B");
        assertEquals("a.B", OppoUtils.getOppoPluginActivityName(b, null));
        assertEquals("a.C", OppoUtils.getOppoPluginActivityName(null, new Intent().putExtra("LAUNCH_COMPONENT", "a.C")));
        assertEquals("", OppoUtils.getOppoPluginActivityName(null, null));
    }
}
