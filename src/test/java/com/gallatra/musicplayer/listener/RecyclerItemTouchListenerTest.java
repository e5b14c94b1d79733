/*
 * Checks that a RecyclerItemTouchListener attached to a five-row list reports a quick tap and a
 * held press, each with the position and view of the row under the touch. Rows have a fixed
 * height, so a y coordinate picks the row. Synthetic touch events go through dispatchTouchEvent,
 * and the main looper is advanced by hand so that timed gesture callbacks can run.
 */
package com.gallatra.musicplayer.listener;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecyclerItemTouchListenerTest {
    /**
     * Each callback appends one entry, so the final assertion checks both which callbacks fired
     * and in what order.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void tapAndLongPressReportTheRowUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Rows are 100 pixels tall, so y picks the row: y 150 lies in row 1 (100 to 199)
                // and y 350 lies in row 3 (300 to 399).
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(activity, recyclerView,
                new RecyclerItemTouchListener.ClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        calls.add("tap " + position + " " + ((TextView) view).getText());
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        calls.add("long " + position + " " + ((TextView) view).getText());
                    }
                }));
        activity.setContentView(recyclerView);
        // Runs pending main-looper work so the rows are laid out before the first touch.
        shadowOf(Looper.getMainLooper()).idle();

        long down = SystemClock.uptimeMillis();
        touch(recyclerView, down, MotionEvent.ACTION_DOWN, 150);
        touch(recyclerView, down, MotionEvent.ACTION_UP, 150);
        // Advancing a full second lets any work the listener delays after an up event run, so the
        // tap is finished before the next gesture starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A fresh down time makes the second press a separate gesture.
        down = SystemClock.uptimeMillis();
        touch(recyclerView, down, MotionEvent.ACTION_DOWN, 350);
        // The finger stays down past the system long-press timeout plus a margin, so the long
        // press fires before the up event. The assertion then also shows that this up event added
        // no tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(recyclerView, down, MotionEvent.ACTION_UP, 350);

        assertEquals("[tap 1 row 1, long 3 row 3]", calls.toString());
    }

    private static void touch(RecyclerView recyclerView, long downTime, int action, float y) {
        // The down time stays fixed for every event of a gesture, while the event time is the
        // current clock. x 50 lies inside every row, and the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 50, y, 0);
        recyclerView.dispatchTouchEvent(event);
        // Events obtained from the pool go back to it once they have been dispatched.
        event.recycle();
    }
}
