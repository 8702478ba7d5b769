package activities;

/**
 * Hosts the client editor named in the intent, with its tag, arguments and title, as
 * FragmentHostActivity does; the dialogs the editor shows on this activity's fragment manager
 * report to the editor through it. The editor sets this activity's result (the saved client's
 * ROWID) and finishes it.
 */
public final class ClientCreatorActivity extends FragmentHostActivity
{
}
