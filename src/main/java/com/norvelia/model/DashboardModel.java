package com.norvelia.model;

import java.util.ArrayList;

/**
 * Driver dashboard: one summary row per day.
 */
public class DashboardModel {

    /**
     * Null, not empty, when the answer has no such key.
     */
    private ArrayList<DashboardSummaryModel> dashboardSummary;

    public ArrayList<DashboardSummaryModel> getDashboardSummary() {
        return dashboardSummary;
    }
}
