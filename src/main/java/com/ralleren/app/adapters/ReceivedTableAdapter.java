/*
 * Binds a list of received text entries, each a text plus a millisecond timestamp, to rows showing
 * a 1-based index, the text and the time of day. getView reuses recycled rows through a ViewHolder
 * cached in the row's tag, and formatTime turns each timestamp into a zero-padded 24-hour clock
 * string.
 */
package com.ralleren.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralleren.app.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ReceivedTableAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    Context context;
    private ArrayList items;

    public ReceivedTableAdapter(Activity activity, ArrayList items) {
        this.context = activity;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Reads the hour, minute and second in the device's default time zone, so the date part is
     * dropped; with a UTC default, 3723000 ms gives "01:02:03".
     */
    private String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);

        return
                "" + String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" +
                        String.format("%02d", seconds);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its three text views are looked up once; recycled rows get
        // them back from the tag instead, so findViewById is not repeated while scrolling.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.table_raw_received, null);
            holder = new ViewHolder();
            holder.numberView = (TextView) convertView.findViewById(R.id.tv_number);
            holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each element must be a ReceivedTableRaw or this cast throws ClassCastException.
        ReceivedTableRaw item = (ReceivedTableRaw) items.get(position);
        // The index is 1-based, so position 0 is shown as "1)".
        holder.numberView.setText(String.valueOf(position + 1) + ")");
        holder.textView.setText(item.text);
        holder.timeView.setText(formatTime(item.time));
        return convertView;
    }

    class ViewHolder {
        TextView numberView;
        TextView textView;
        TextView timeView;
    }

    public static class ReceivedTableRaw {

        String text;
        long time;

        public ReceivedTableRaw(String text, long time) {

            this.text = text;
            this.time = time;
        }
    }

}
