/*
 * A preferences screen that backs up and restores two kinds of content, database (contentType 0)
 * and settings (contentType 1), through LocalBackupHelper. Backup entries start a BackupTask at
 * once, while restore entries first show a RandomNumberDialog and start the task only on its
 * positive button. The task shows a progress dialog tagged "dialog:progress", whose title and
 * message onDialogShown picks from its arguments bundle, then runs performTransfer in
 * doInBackground. Afterwards it dismisses that dialog and passes the result code to onTaskResult,
 * which enables the matching restore entry, shows a snackbar and clears restoreTask.
 */
package ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import app.LocalBackupHelper;

import com.mayer.esale2.R;

import content.FragmentTask;
import content.ReminderScheduler;

import ui.dialog.DialogListener;
import ui.dialog.ProgressDialog;
import ui.dialog.RandomNumberDialog;

import preference.PreferenceDialogFragmentBase;

public final class BackupFragment extends PreferenceDialogFragmentBase implements DialogListener
{
	/**
	 * Created in onCreate and read by onCreatePreferences to enable or disable the restore
	 * entries.
	 */
	private LocalBackupHelper backupManager;

	/**
	 * Holds the most recently started task; onTaskResult sets it back to null.
	 */
	private BackupTask restoreTask;

	private Preference databaseRestorePref, preferencesRestorePref;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
		setPreferencesFromResource(R.xml.preferences_backup, rootKey);

		databaseRestorePref=findPreference("backup:database-restore");
		preferencesRestorePref=findPreference("backup:preferences-restore");
		// Each restore entry is enabled only if a backup of its type exists: index 0 is the
		// database, index 1 the preferences.
		databaseRestorePref.setEnabled(backupManager.hasBackup(0));
		preferencesRestorePref.setEnabled(backupManager.hasBackup(1));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate because preference fragments call onCreatePreferences
		// from there, and that method already queries backupManager.
		backupManager=new LocalBackupHelper(getContext());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDialogShown(DialogFragment fragment)
	{
		switch(fragment.getTag())
		{
			// Both confirmation dialogs get their texts and callback here rather than where they
			// are created, so the setup is applied whenever the dialog is shown.
			case "dialog:restore-database":
			{
				RandomNumberDialog dialog=(RandomNumberDialog)fragment;
				dialog.setTitleRes(R.string.title_restore_database);
				dialog.setMessageRes(R.string.message_database_restore);
				dialog.setCancelable(true);
				dialog.setCallback(this);

				break;
			}

			case "dialog:restore-prefs":
			{
				RandomNumberDialog dialog=(RandomNumberDialog)fragment;
				dialog.setTitleRes(R.string.title_restore_settings);
				dialog.setMessageRes(R.string.message_preferences_restore);
				dialog.setCancelable(true);
				dialog.setCallback(this);

				break;
			}

			case "dialog:progress":
			{
				int contentType, titleRes=R.string.title_restore_database, messageRes;
				boolean isBackup;

				Bundle args=fragment.getArguments();
				// A missing contentType becomes -1 and reaches the default branch, which throws; a
				// missing isBackup flag counts as a backup.
				contentType=args.getInt("contentType", -1);
				isBackup=args.getBoolean("isBackup", true);

				switch(contentType)
				{
					// Title and message come from the pair (contentType, isBackup); for example,
					// (0, false) gives the restore-database title with the restore-data message.
					case 0:
					{
						titleRes=isBackup ? R.string.title_backup_database : R.string.title_restore_database;
						messageRes=isBackup ? R.string.message_backup_data : R.string.message_restore_data;
						break;
					}

					case 1:
					{
						messageRes=isBackup ? R.string.message_backup_settings : R.string.message_restore_settings;
						titleRes=isBackup ? R.string.title_backup_settings : R.string.title_restore_settings;
						break;
					}

					default:
						throw new IllegalArgumentException("Unknown content type: "+contentType);
				}

				ProgressDialog dialog=(ProgressDialog)fragment;
				dialog.setTitleRes(titleRes);
				dialog.setMessageRes(messageRes);
				dialog.setStyle(android.app.ProgressDialog.STYLE_SPINNER);
				break;
			}
		}
	}

	@Override
	public void onButtonClick(DialogFragment fragment, int button)
	{
		switch(fragment.getTag())
		{
			case "dialog:restore-database":
			{
				// Any button other than positive, such as negative or neutral, only dismisses the
				// dialog and starts nothing.
				if(button != DialogInterface.BUTTON_POSITIVE)
				{
					fragment.dismiss();
					return;
				}

				fragment.dismiss();
				// The dialog is dismissed before the task starts, so its own progress dialog is
				// not stacked on top of the confirmation.
				restoreTask=new BackupTask(0, false);
				restoreTask.execute();
				break;
			}

			case "dialog:restore-prefs":
			{
				if(button != DialogInterface.BUTTON_POSITIVE)
				{
					fragment.dismiss();
					return;
				}

				fragment.dismiss();
				restoreTask=new BackupTask(1, false);
				restoreTask.execute();
				break;
			}
		}
	}

	@Override
	public void onItemClick2(DialogFragment fragment, AdapterView<?> parent, View view, int position, long id)
	{

	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		// Preferences without a key cannot match any case, so they go straight to the base class.
		if(!preference.hasKey()) return super.onPreferenceTreeClick(preference);

		switch(preference.getKey())
		{
			case "backup:database-backup":
			{
				restoreTask=new BackupTask(0, true);
				restoreTask.execute();
				break;
			}

			case "backup:preferences-backup":
			{
				restoreTask=new BackupTask(1, true);
				restoreTask.execute();
				break;
			}

			// Restores only open a confirmation dialog here; the task starts later from
			// onButtonClick.
			case "backup:database-restore":
			{
				RandomNumberDialog dialog=new RandomNumberDialog();
				dialog.show(getChildFragmentManager(), "dialog:restore-database");
				return true;
			}

			case "backup:preferences-restore":
			{
				RandomNumberDialog dialog=new RandomNumberDialog();
				dialog.show(getChildFragmentManager(), "dialog:restore-prefs");
				return true;
			}

			default:
				return super.onPreferenceTreeClick(preference);
		}

		// Reached only by the two backup cases, and reports the click as handled.
		return true;
	}

	protected void onTaskResult(int contentType, boolean isBackup, int result)
	{
		// A negative result counts as failure and changes no preference; only a successful backup
		// enables its restore entry.
		if(result >= 0)
		{
			if(isBackup)
			{
				switch(contentType)
				{
					case 0:
						databaseRestorePref.setEnabled(true);
						break;

					case 1:
						preferencesRestorePref.setEnabled(true);
						break;
				}
			}
			else
			{
				switch(contentType)
				{
					case 0:
						// After a successful database restore, reminders are scheduled again from
						// the restored data.
						ReminderScheduler.startSetReminders(getContext());
						break;
				}
			}
		}

		showResultToast(isBackup, result);
		restoreTask=null;
	}

	/**
	 * Returns LocalBackupHelper's integer code unchanged; showResultToast and onTaskResult
	 * interpret it.
	 */
	protected int performTransfer(int contentType, boolean isBackup)
	{
		if(isBackup) return backupManager.createBackup(contentType);
		else return backupManager.restoreContent(contentType);
	}

	private void showResultToast(boolean isBackup, int which)
	{
		int stringRes, duration;

		// Only codes 0 and 1 produce the success message with a short snackbar; every other code,
		// negative or not, produces the failure message with a long one.
		switch(which)
		{
			case 0:
			case 1:
			{
				stringRes=isBackup ? R.string.toast_backup_successful : R.string.toast_restore_successful;
				duration=Snackbar.LENGTH_SHORT;
				break;
			}

			default:
			{
				stringRes=isBackup ? R.string.toast_backup_failed : R.string.toast_restore_failed;
				duration=Snackbar.LENGTH_LONG;
			}
		}

		// Needs the fragment's view to exist, because the snackbar is attached to it.
		Snackbar.make(getView(), stringRes, duration).show();
	}

	/**
	 * Carries one transfer from onPreExecute (show progress) through doInBackground (perform it)
	 * to onPostExecute (dismiss and report).
	 */
	private final class BackupTask extends FragmentTask<Void, Void, Integer>
	{
		private int contentType;
		private boolean isBackup;

		public BackupTask(int contentType, boolean isBackup)
		{
			super(BackupFragment.this);
			this.contentType=contentType;
			this.isBackup=isBackup;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			int result=performTransfer(contentType, isBackup);
			// Called after the transfer with 800, so a very quick backup or restore still keeps
			// the progress dialog up for FragmentTask's minimum duration.
			ensureMinimumDuration(800L);
			return result;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// The dialog is looked up by tag, not kept in a field, and the null check covers the
			// case where it is no longer attached.
			DialogFragment dialog=(ProgressDialog)BackupFragment.this.getChildFragmentManager().findFragmentByTag("dialog:progress");
			if(dialog != null) dialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			Bundle args=new Bundle(2);
			args.putInt("contentType", contentType);
			args.putBoolean("isBackup", isBackup);

			ProgressDialog dialog=new ProgressDialog();
			dialog.setArguments(args);
			dialog.show(BackupFragment.this.getChildFragmentManager(), "dialog:progress");
		}

		@Override
		protected void onPostExecute(Integer integer)
		{
			super.onPostExecute(integer);
			DialogFragment dialog=(ProgressDialog)BackupFragment.this.getChildFragmentManager().findFragmentByTag("dialog:progress");
			if(dialog != null) dialog.dismiss();

			// Called only after the progress dialog is dismissed, so the result snackbar is not
			// shown behind it.
			onTaskResult(contentType, isBackup, integer);
		}
	}
}
