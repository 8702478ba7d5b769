package ui.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.mayer.esale2.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog with a date and time picker.
 */
public final class DateTimePickerDialog extends BaseDialogFragment
		implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	private Calendar calendar;
	/**
	 * Limits are epoch milliseconds. Both setters keep minDate <= maxDate.
	 */
	private long minDate;
	private long maxDate;
	private DialogListener listener;
	private Button okButton;
	private Button cancelButton;
	private Button nowButton;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private boolean timeMode;

	private void configureDatePicker() {
		// Before Lollipop the DatePicker contains a CalendarView. It gets the locale's first day
		// of week and zero margins.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final CalendarView calendar = datePicker.getCalendarView();
			final java.util.Calendar c = java.util.Calendar.getInstance();

			calendar.setFirstDayOfWeek(c.getFirstDayOfWeek());

			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) calendar.getLayoutParams();
			layoutParams.gravity = Gravity.START | Gravity.TOP;
			layoutParams.setMargins(0, 0, 0, 0);

			// setMarginStart and setMarginEnd exist only from API 17.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				layoutParams.setMarginStart(0);
				layoutParams.setMarginEnd(0);
			}

			calendar.setLayoutParams(layoutParams);
		}
		else {
			datePicker.setPadding(0, 0, 0, 0);
		}

		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		okButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		nowButton.setOnClickListener(null);

		datePicker = null;
		timePicker = null;
		okButton = null;
		cancelButton = null;
		nowButton = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_date_time, container, false);

		this.datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		this.timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		this.okButton = (Button) view.findViewById(R.id.button1);
		this.cancelButton = (Button) view.findViewById(R.id.button2);
		this.nowButton = (Button) view.findViewById(R.id.button3);

		configureDatePicker();

		datePicker.setMinDate(minDate);
		datePicker.setMaxDate(maxDate);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		// Applies a mode set before the views existed, when only the flag could be stored.
		setTimeMode(timeMode);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		nowButton.setOnClickListener(this);

		final long now = System.currentTimeMillis();
		// Now is hidden when the current time lies outside [minDate, maxDate], for example when
		// maxDate is in the past.
		if(now < minDate || now > maxDate) {
			nowButton.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Sets the maximum date.
	 * <br />
	 * If a date isn't supplied, then Jan 1, 2100 00:00 UTC will be used by default.
	 * Note that the field will be adjusted if needed.
	 * @param maxDate The maximum date, or null.
	 */
	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate != null ? maxDate.getTime() : 4102444800000L;
		// Clamped so the range is never inverted. Example: with minDate 1000 and a requested
		// maxDate of 500, maxDate becomes 1000.
		if(this.maxDate < minDate) {
			this.maxDate = minDate;
		}

		if(datePicker != null) {
			datePicker.setMaxDate(this.maxDate);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These defaults are set before the base call. Restored values then replace them below.
		calendar = Calendar.getInstance();
		minDate = 0;
		maxDate = 4102444800000L;

		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			minDate = savedInstanceState.getLong("esale:minDate", 0);
			maxDate = savedInstanceState.getLong("esale:maxDate", 4102444800000L);
			timeMode = savedInstanceState.getBoolean("esale:timeMode");
		}
		else {
			// Runs only on first creation. A restored dialog skips it.
			setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeOverlay_Dialog_Picker);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("esale:minDate", minDate);
		outState.putLong("esale:maxDate", maxDate);
		outState.putBoolean("esale:timeMode", timeMode);
	}

	@Override
	public void setTitle(int i) {
		// Only passed on below Lollipop.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			super.setTitle(i);
		}
	}

	/**
	 * Returns a copy of the internal calendar.
	 * The date and time fields are first taken from the DatePicker and TimePicker.
	 * @see #getDate()
	 */
	public Calendar getCalendar() {
		if(datePicker != null) {
			// When the views exist, their values override the calendar. The returned clone keeps
			// callers from changing the internal calendar.
			calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
		if(timePicker != null) {
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		}
		return (Calendar) calendar.clone();
	}

	@Override
	public void onClick(View v) {
		// Without a listener, every button does nothing, including Now.
		if(listener == null) {
			return;
		}

		switch(v.getId()) {
		case R.id.button1:
			// Clearing focus commits a value still being edited in the time picker before the
			// listener reads it.
			timePicker.clearFocus();
			listener.onButtonClick(DateTimePickerDialog.this, DialogInterface.BUTTON_POSITIVE);
			break;
		case R.id.button2:
			listener.onButtonClick(DateTimePickerDialog.this, DialogInterface.BUTTON_NEGATIVE);
			break;
		case R.id.button3:
			final Calendar c = Calendar.getInstance();

			if(timeMode) {
				final int hour = c.get(Calendar.HOUR_OF_DAY);
				final int minute = c.get(Calendar.MINUTE);
				// In time mode only hour and minute change. The date is kept.
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
			}
			else {
				final int year = c.get(Calendar.YEAR);
				final int month = c.get(Calendar.MONTH);
				int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				// Moves to a neighbouring day first, then to today.
				final int maxDay = c.getActualMaximum(Calendar.DATE);
				// Example: on the 15th the picker goes to the 16th, then the 15th. On the 31st of
				// a 31-day month it goes to the 30th, then the 31st.
				if(dayOfMonth != maxDay) {
					dayOfMonth += 1;
				}
				else {
					dayOfMonth -= 1;
				}
				datePicker.updateDate(year, month, dayOfMonth);
				datePicker.updateDate(year, month, c.get(Calendar.DAY_OF_MONTH));
			}
			break;
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only the date fields change. Time, seconds and milliseconds stay as they were.
		calendar.set(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}

	public void setTimeMode(boolean timeMode) {
		this.timeMode = timeMode;

		// Before onCreateView only the flag is stored. nowButton is assumed to exist whenever both
		// pickers do.
		if(datePicker != null && timePicker != null) {
			if(timeMode) {
				datePicker.setVisibility(View.GONE);
				timePicker.setVisibility(View.VISIBLE);
				nowButton.setText(R.string.button_now_time);
			}
			else {
				timePicker.setVisibility(View.GONE);
				datePicker.setVisibility(View.VISIBLE);
				nowButton.setText(R.string.button_now_date);
			}
		}
	}

	/**
	 * Return the internal calendar date with the date fields set from the date picker and the time fields (HH:mm) set from the time picker.
	 * @see #getCalendar()
	 */
	public Date getDate() {
		if(datePicker != null) {
			calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
		if(timePicker != null) {
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		}
		// Like getCalendar(), but it returns a Date, and the internal calendar is updated as a
		// side effect.
		return calendar.getTime();
	}

	/**
	 * Returns the minimum date.
	 */
	public Date getMinDate() {
		return new Date(minDate);
	}

	/**
	 * Sets the minimum date.
	 * <br />
	 * If a date isn't supplied, then the value defaults to 0 (the Java epoch).<br>
	 * If minDate is higher than the internal kept maxDate, then minDate will be set to maxDate.
	 * @param minDate The minimum date, or null.
	 */
	public void setMinDate(Date minDate) {
		this.minDate = minDate != null ? minDate.getTime() : 0;
		if(this.minDate > maxDate) {
			// Example: with maxDate 500 and a requested minDate of 1000, minDate becomes 500.
			this.minDate = maxDate;
		}

		if(datePicker != null) {
			datePicker.setMinDate(this.minDate);
		}
	}

	/**
	 * Sets the pickers date and time.
	 * @param date
	 * @throws NullPointerException If date is null.
	 */
	public void setDate(Date date) {
		// The calendar is updated even before the views exist. onCreateView later reads it to
		// initialise the pickers.
		calendar.setTime(date);

		DatePicker datePicker = this.datePicker;
		if(datePicker != null) {
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		TimePicker timePicker = this.timePicker;
		if(timePicker != null) {
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
	}

	/**
	 * Sets a listener for the cancelButton and okButton.
	 * @param listener The listener to set.
	 */
	public void setListener(DialogListener listener) {
		this.listener = listener;
	}
}
