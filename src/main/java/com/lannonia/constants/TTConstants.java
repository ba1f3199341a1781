package com.lannonia.constants;

import com.lannonia.holders.TTVehicle;

import java.util.ArrayList;

/**
 * Shared values handed to the report screens by BaseActivity.startDailyReportActivity.
 */
public class TTConstants {

    // 1 day report, 2 month report, 3 start/end range; -1 means no mode chosen
    public static int REPORT_MODE = -1;
    /**
     * The vehicles the report screen offers. It is set together with REPORT_MODE just before that
     * screen starts.
     */
    public static ArrayList<TTVehicle> trucksArray;
}
