/*
 * Holds a task with title, four optional dates, status and notes. It is loaded from a cursor by
 * column position, written to SQL through a StatementBinder, or passed in a Parcel.
 * getColumnNames, getPlaceholders and getUpdateClause supply SQL fragments whose seven slots line
 * up with the seven values that bindValues binds. Dates are stored as text in "yyyy-MM-dd
 * HH:mm:ss" form.
 */
package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateFormats;

import db.StatementBinder;

import java.util.Date;

public final class Task implements Parcelable
{
    public long id;
    public String title;
    public Date startDate;
    public Date dueDate;
    public Date completedDate;
    public Date reminderDate;
    public int status;
    public String notes;

    /**
     * Takes the title from the event's clientId and sets status to -1. id, notes and all dates
     * keep their defaults.
     */
    public Task(CalendarEvent evt)
    {
        this.title = evt.clientId;
        this.status =  -1;
    }

    public static String getColumnNames() {
        // The seven names match, position for position, the seven values bound in bindValues.
        return "idzadania, datarozpoczecia, datazakonczenia, datawykonania, dataprzypomnienia, status, uwagi";
    }

    public static String getPlaceholders() {
        return "?, ?, ?, ?, ?, ?, ?";
    }

    public static String getUpdateClause() {
        return "idzadania = ?, datarozpoczecia = ?, datazakonczenia = ?, datawykonania = ?, dataprzypomnienia = ?, status = ?, uwagi = ?";
    }

    public void bindValues(StatementBinder binder)
    {
        // The binder is cleared first so that values left from an earlier row do not shift the
        // positions. id is not bound here.
        binder.clear();
        binder.bind(title);
        binder.bind(DateFormats.formatDate(startDate, "yyyy-MM-dd HH:mm:ss"));
        binder.bind(DateFormats.formatDate(dueDate, "yyyy-MM-dd HH:mm:ss"));
        binder.bind(DateFormats.formatDate(completedDate, "yyyy-MM-dd HH:mm:ss"));
        binder.bind(DateFormats.formatDate(reminderDate, "yyyy-MM-dd HH:mm:ss"));
        binder.bind(Integer.valueOf(status));
        binder.bind(notes);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(title);
        // Dates go in as Serializable objects, so null dates are written and read back as null.
        dest.writeSerializable(startDate);
        dest.writeSerializable(dueDate);
        dest.writeSerializable(completedDate);
        dest.writeSerializable(reminderDate);
        dest.writeInt(status);
        dest.writeString(notes);
    }

    public Task(Cursor c)
    {
        id = c.getLong(0);
        title = c.getString(1);

        // Optional date fields.
        startDate = c.isNull(2) ? null : DateFormats.parseDate(c.getString(2),
                new String[]{"yyyy-MM-dd HH:mm:ss"});
        dueDate = c.isNull(3) ? null : DateFormats.parseDate(c.getString(3),
                new String[]{"yyyy-MM-dd HH:mm:ss"});
        completedDate = c.isNull(4) ? null : DateFormats.parseDate(c.getString(4),
                new String[]{"yyyy-MM-dd HH:mm:ss"});
        reminderDate = c.isNull(5) ? null : DateFormats.parseDate(c.getString(5),
                new String[]{"yyyy-MM-dd HH:mm:ss"});

        status = c.getInt(6);
        notes = c.getString(7);
    }

    protected Task(Parcel in)
    {
        // Reads in writeToParcel's order, and casts each Serializable back to Date.
        id = in.readLong();
        title = in.readString();
        startDate = (Date) in.readSerializable();
        dueDate = (Date) in.readSerializable();
        completedDate = (Date) in.readSerializable();
        reminderDate = (Date) in.readSerializable();
        status = in.readInt();
        notes = in.readString();
    }

    public static final Creator<Task> CREATOR = new Creator<Task>()
    {
        @Override
        public Task createFromParcel(Parcel in)
        {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size)
        {
            return new Task[size];
        }
    };
}
