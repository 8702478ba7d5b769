package data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reminders that fire together at one trigger time (milliseconds, 0 when not set).
 */
public final class ReminderBatch implements Parcelable {

	public final ArrayList<Reminder> reminders = new ArrayList<>();
	public long trigger;

	public ReminderBatch() {
	}

	public int getCount() {
		return reminders.size();
	}

	public ArrayList<String> getMessages() {
		final ArrayList<String> messages = new ArrayList<>(reminders.size());
		for (Reminder reminder : reminders) {
			messages.add(reminder.message);
		}
		return messages;
	}

	/**
	 * Splits the batch by database, keeping the order of first appearance and the trigger.
	 */
	public Map<String, ReminderBatch> groupByDatabase() {
		final LinkedHashMap<String, ReminderBatch> groups = new LinkedHashMap<>();
		for (Reminder reminder : reminders) {
			ReminderBatch group = groups.get(reminder.database);
			if (group == null) {
				group = new ReminderBatch();
				group.trigger = trigger;
				groups.put(reminder.database, group);
			}
			group.reminders.add(reminder);
		}
		return groups;
	}

	/**
	 * @return true when the batch holds reminders and a trigger time to fire at
	 */
	public boolean isDue() {
		return trigger > 0L && !reminders.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(reminders);
		dest.writeLong(trigger);
	}

	protected ReminderBatch(Parcel in) {
		in.readTypedList(reminders, Reminder.CREATOR);
		trigger = in.readLong();
	}

	public static final Creator<ReminderBatch> CREATOR = new Creator<ReminderBatch>() {
		@Override
		public ReminderBatch createFromParcel(Parcel in) {
			return new ReminderBatch(in);
		}

		@Override
		public ReminderBatch[] newArray(int size) {
			return new ReminderBatch[size];
		}
	};
}
