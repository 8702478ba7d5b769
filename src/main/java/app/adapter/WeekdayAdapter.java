/*
 * Lists the seven weekdays as spinner rows, starting from the default locale's first day of the
 * week. Items and ids are Calendar day constants. The closed view and the drop-down each inflate
 * their own layout and bind the localized day name into a TextView.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.DateFormats;

import java.util.Calendar;

/**
 * Adapter that displays weekday names
 */
public final class WeekdayAdapter extends BaseAdapter {
    private int[] days;
    private int resource;
    private int dropDownResource;
    private LayoutInflater inflater, dropDownInflater;

    public WeekdayAdapter(int resId) {
        // The drop-down uses the same layout until setDropDownResource changes it.
        this.dropDownResource = resId;
        this.resource = resId;
        days = new int[7];
        days[0] = Calendar.getInstance().getFirstDayOfWeek();

        // Each day is the previous plus one, wrapping from SATURDAY to SUNDAY; with Monday first
        // this gives 2, 3, 4, 5, 6, 7, 1.
        for (int i = 1; i < days.length; i++) {
            int d = days[i - 1];
            days[i] = d != Calendar.SATURDAY ? (d + 1) : Calendar.SUNDAY;
        }
    }

    public void setDropDownResource(int dropDownResource) {
        this.dropDownResource = dropDownResource;
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (dropDownInflater == null)
            dropDownInflater = LayoutInflater.from(parent.getContext());
        return createView(dropDownInflater, convertView, parent, dropDownResource, position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the Calendar constant, so it names the day regardless of where the week
        // starts.
        return days[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());
        return createView(inflater, convertView, parent, resource, position);
    }

    private View createView(LayoutInflater inflater, View convertView, ViewGroup parent,
        int resId, int position)
    {
        View v;
        // Recycled views are reused as is; only the text is replaced.
        if (convertView == null)
            v = inflater.inflate(resId, parent, false);
        else
            v = convertView;

        int dayOfWeek = days[position];

        // Layouts whose root is not a TextView are returned without a day name.
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            CharSequence text = DateFormats.dayOfWeekName(textView.getResources(), dayOfWeek);
            textView.setText(text);
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Integer getItem(int position) {
        return days[position];
    }
}
