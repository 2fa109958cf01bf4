package com.dalvofen.melody200.bestsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Attached before the view has a width, the manager applies its count after the first layout. */
    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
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
    }

    @Test
    public void onAPhoneTheSpanCountStaysAsGiven() {
        assertEquals(3, spanCountAfterLayout());
    }
}
