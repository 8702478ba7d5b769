package content;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import app.util.FileLogger;
import data.AppDatabase;
import data.ReminderService;

import java.util.ArrayList;

/**
 * Configure la programmation des rappels.
 */
public final class ReminderScheduler {
	/**
	 * Démarre la programmation des rappels.
	 *
	 * @param context contexte d'application.
	 */
	public static void startSetReminders(Context context) {
		// The explicit intent always goes to ReminderService, whatever else declares this action.
		context.startService(new Intent("esale.intent.action.reminder.SET", null, context, ReminderService.class));
	}
	/**
	 * Démare de l'affichage de rappels.
	 *
	 * @param context contexte d'application.
	 */
	public static void showReminders(Context context) {
		context.startService(new Intent("esale.intent.action.reminder.SHOW", null, context, ReminderService.class));
	}
	/**
	 * Synchronise l'index de rappels de l'application avec la base de données.
	 *
	 * @param context contexte d'application.
	 * @param db base de données de l'application.
	 * @param planUid l'identificatur de l'événemment.
	 */
	public static void syncReminders(Context context, AppDatabase db, String planUid) {
		ContentResolver resolver = context.getContentResolver();
		String database = db.getDatabaseName();
		Cursor cursor = null;
		try {
			ContentProviderOperation delete;
			if (planUid == null) {
				// strftime with 'utc' reads the stored time as local, converts it to UTC epoch
				// seconds, and the product gives milliseconds: 90 seconds becomes 90000.
				cursor = db.rawQuery("SELECT _id, id, nazwa, CAST(strftime('%s', dataprzypomnienia, 'utc') * 1000 AS INTEGER) FROM plan_list WHERE dataprzypomnienia IS NOT NULL", new String[0]);
				// With no planUid every reminder of this database is replaced. With one, only that
				// plan's rows are replaced.
				delete = ContentProviderOperation.newDelete(RemindersContract.remindersUri).withSelection("database = ?", new String[]{database}).build();
			} else {
				cursor = db.rawQuery("SELECT _id, id, nazwa, CAST(strftime('%s', dataprzypomnienia, 'utc') * 1000 AS INTEGER) FROM plan_list WHERE id = ? AND dataprzypomnienia IS NOT NULL", new String[]{planUid});
				delete = ContentProviderOperation.newDelete(RemindersContract.remindersUri).withSelection("database = ? AND task_id = ?", new String[]{database, planUid}).build();
			} int count = cursor.getCount();
			// With no matching rows only the delete above is applied.
			if (count > 0) {
				ArrayList<ContentProviderOperation> operations = new ArrayList<>(count + 1);
				// The delete goes first so it does not remove the inserts of the same batch.
				operations.add(delete);
				int i = 0, j = 1, k = 2, l = 3;
				// The database column is set once; the other four are overwritten for each row.
				ContentValues values = new ContentValues(5);
				values.put("database", database);
				while (cursor.moveToNext()) {
					values.put("agenda_uid", cursor.getLong(i));
					values.put("task_id", cursor.getString(j));
					values.put("message", cursor.getString(k));
					values.put("trigger", cursor.getLong(l));
					operations.add(ContentProviderOperation.newInsert(RemindersContract.remindersUri).withValues(values).build());
				} resolver.applyBatch("com.mayer.esale2.reminders", operations);
			} else {
				ArrayList<ContentProviderOperation> operations = new ArrayList<>(1);
				operations.add(delete);
				resolver.applyBatch("com.mayer.esale2.reminders", operations);
			}
		} catch (RemoteException | OperationApplicationException ex) {
			ex.printStackTrace();
			FileLogger.logError(ex);
		} finally { if (cursor != null) cursor.close(); }
		// Runs after every sync attempt, including one that failed with a caught exception.
		startSetReminders(context);
	}
	/**
	 * Supprime le rappel de l'index.
	 *
	 * @param context contexte d'application.
	 * @param database nom de la base de données.
	 * @param id l'identifiant du rappel.
	 */
	public static void deleteReminder(Context context, String database, long id) {
		ContentResolver resolver = context.getContentResolver();
		// id is a long, so it is written into the selection text. Only the database name is a
		// bound argument.
		resolver.delete(RemindersContract.remindersUri, "database = ? AND agenda_uid = " + id, new String[]{database});
	}
	/**
	 * Supprime les rappels de l'index.
	 *
	 * @param context contexte d'application.
	 * @param database nom de la base de données.
	 * @param planUid l'identificatur de l'événemment.
	 *
	 * @return le nombre de lignes supprimées.
	 */
	public static int deleteReminders(Context context, String database, String planUid) {
		ContentResolver resolver = context.getContentResolver();
		String selection = null; String[] selectionArgs = null;
		// A null database passes no selection to the provider.
		if (database != null) {
			if (planUid != null) {
				selection = "database = ? AND task_id = ?";
				selectionArgs = new String[]{database, planUid};
			} else {
				selection = "database = ?";
				selectionArgs = new String[]{database};
			}
		} int rows = resolver.delete(RemindersContract.remindersUri, selection, selectionArgs);
		// Scheduling restarts only when something was removed.
		if (rows > 0) startSetReminders(context);
		return rows;
	}
}
