/*
 * Completes one cash trip for the driver, opens the job history (driver menu entry 1) and checks
 * that the row shows the trip and its fare while the empty-list message stays hidden, and that
 * tapping the row opens an invoice screen showing the passenger's name and the total fare.
 */
package com.norvelia.fragment.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvelia.AppTestSupport;
import com.norvelia.R;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.driver.DriverTestSupport;
import com.norvelia.driver.JobHistoryInvoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JobHistoryListFragmentTest {

    @Test
    public void anEndedJobIsListedAndOpensItsInvoice() {
        ActivityController<DriverMenuActivity> controller = DriverTestSupport.startDriverMenu();
        DriverMenuActivity activity = controller.get();
        DriverTestSupport.completeCashTrip(controller, DriverTestSupport.passengerSession("asha@example.com", "9876511111"));

        DriverTestSupport.selectMenuItem(activity, 1);
        PullToRefreshListView history = (PullToRefreshListView) DriverTestSupport.content(activity).getView().findViewById(R.id.lv_history);
        ListView rows = history.getRefreshableView();
        // The history loads asynchronously, so the test waits for the trip's row before checking
        // its fare.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(rows).contains("NV100001"));
        assertTrue(AppTestSupport.texts(rows).contains("Rs.47.25"));
        // The message view is only meant for an empty history, so it must be hidden once a row is
        // listed.
        assertTrue(!DriverTestSupport.content(activity).getView().findViewById(R.id.txt_msg).isShown());

        // The first row follows the pull-to-refresh header.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent open = DriverTestSupport.nextScreen(activity);
        // The invoice activity is started from the intent the history screen sent.
        JobHistoryInvoiceActivity invoice = Robolectric.buildActivity(JobHistoryInvoiceActivity.class, open).setup().get();
        TextView total = (TextView) invoice.findViewById(R.id.txt_total_fare_value);
        // The invoice fills in asynchronously, so the test waits for the total before reading its
        // fields.
        AppTestSupport.idleUntil(() -> total.getText().length() > 0);
        assertEquals("Asha Rao", ((TextView) invoice.findViewById(R.id.txt_driver_name)).getText().toString());
        assertTrue(total.getText().toString().contains("47.25"));
    }
}
