package activities;

/**
 * Hosts the task editor named in the intent, with its tag, arguments and title, as
 * FragmentHostActivity does; the date, time and progress dialogs the editor shows on this
 * activity's fragment manager report to the editor through it. The editor sets this activity's
 * result (the saved task's ROWID) and finishes it.
 */
public final class TaskCreatorActivity extends FragmentHostActivity
{
}
