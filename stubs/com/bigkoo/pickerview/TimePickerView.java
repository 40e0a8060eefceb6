// Stand-in for Android-PickerView's TimePickerView (com.bigkoo.pickerview), written from the app's calls.
// A dialog with year/month/day/hour/minute wheels; confirm hands
// the picked Date to the listener.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.Calendar;
import java.util.Date;

import unnamed.IntegerRangeAdapter;

public class TimePickerView {

    /**
     * Only ALL exists here and the constructor ignores the type, so five wheels are always shown;
     * the library also has types such as YEAR_MONTH_DAY or HOURS_MINS that show fewer wheels.
     */
    public enum Type { ALL }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private static final int START_YEAR = 1990, END_YEAR = 2100;

    private final Dialog dialog;
    private final TextView titleView;
    private final WheelView[] wheels = new WheelView[5]; // year, month, day, hour, minute
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type) {
        // This stub shows the picker in a Dialog pinned to the bottom of the window, while the
        // library adds its own view to the activity's content view.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        LinearLayout bar = new LinearLayout(context);
        Button cancel = new Button(context), confirm = new Button(context);
        cancel.setText("取消");
        confirm.setText("确定");
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        bar.addView(confirm);
        root.addView(bar);
        LinearLayout row = new LinearLayout(context);
        int[][] ranges = {{START_YEAR, END_YEAR}, {1, 12}, {1, 31}, {0, 23}, {0, 59}};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new WheelView(context);
            wheels[i].setAdapter(new IntegerRangeAdapter(ranges[i][0], ranges[i][1]));
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(row);
        WheelView.OnItemSelectedListener days = new WheelView.OnItemSelectedListener() {
            public void onItemSelected(int index) {
                updateDays();
            }
        };
        wheels[0].onItemSelectedListener = days;
        wheels[1].onItemSelectedListener = days;
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(START_YEAR + wheels[0].getCurrentItem(), wheels[1].getCurrentItem(),
                            1 + wheels[2].getCurrentItem(), wheels[3].getCurrentItem(), wheels[4].getCurrentItem());
                    listener.onTimeSelect(c.getTime());
                }
            }
        });
        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(START_YEAR + wheels[0].getCurrentItem(), wheels[1].getCurrentItem(), 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(wheels[2].getCurrentItem(), max - 1);
        wheels[2].setAdapter(new IntegerRangeAdapter(1, max));
        wheels[2].setCurrentItem(day);
    }

    /** Sets the shown time. */
    public void setTime(Date date) {
        // A null date throws here in this stub, while the library falls back to the current time.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        wheels[0].setCurrentItem(c.get(Calendar.YEAR) - START_YEAR);
        wheels[1].setCurrentItem(c.get(Calendar.MONTH));
        updateDays();
        wheels[2].setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
        wheels[3].setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
        wheels[4].setCurrentItem(c.get(Calendar.MINUTE));
    }

    /** Cyclic wheels. */
    public void setCyclic(boolean cyclic) {
        for (WheelView w : wheels) w.isLoop = cyclic;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Cancelable by back or a tap outside. */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
