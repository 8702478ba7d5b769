package activities;

/**
 * Hosts the client editor named in the intent, with its tag, arguments and title, as
 * FragmentHostActivity does. The editor sets this activity's result (the saved client's ROWID) and
 * finishes it.
 */
public final class ClientCreatorActivity extends FragmentHostActivity
{
}
