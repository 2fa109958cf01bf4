/*
 * Checks the span count that ColumnGridLayoutManager ends with once a RecyclerView has been laid
 * out, given 3 at construction. Under a tablet-sized configuration, 900dp wide with a smallest
 * width of 600dp, the count becomes 4 after layout and is 4 again after the view is attached a
 * second time; under the default configuration it stays 3.
 */
package com.dalvofen.melody200.bestsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;

    /** Attached before the view has a width, the manager applies its count after the first layout. */
    private int spanCountAfterLayout() {
        // A fresh activity each call; the activity and view are kept in fields so the tablet test
        // can attach the same view again.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        ServiceRunner.idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w900dp-h600dp-large-land-tvdpi")
    public void onATabletTheSpanCountFollowsTheViewWidth() {
        assertEquals(4, spanCountAfterLayout());
        // Attached again, it starts from the given count, not from the one it computed.
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        activity.setContentView(recyclerView);
        ServiceRunner.idle();
        assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void onAPhoneTheSpanCountStaysAsGiven() {
        // Under the default configuration the count stays at the 3 passed to the constructor.
        assertEquals(3, spanCountAfterLayout());
    }
}
