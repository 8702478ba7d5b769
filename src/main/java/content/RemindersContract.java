package content;

import android.net.Uri;

/**
 * Définit l'interface pour le fournisseur du contenu de rappels.
 */
public final class RemindersContract {
	/** URI du contenu des rappels. */
	public static final Uri remindersUri;
	static {
		Uri.parse("content://com.mayer.esale2.reminders");
		// Reminder rows live under the reminders path of this authority.
		remindersUri = Uri.parse("content://com.mayer.esale2.reminders/reminders");
	}
}
