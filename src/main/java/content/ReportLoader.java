package content;

import android.content.Context;

import data.AppDatabase;
import data.DateRange;
import data.Payment;

import java.util.Date;

/**
 * Charge l'objet «Payment» depuis la base de données en tâche de fond.
 */
public final class ReportLoader extends ContentLoader<Payment> implements AppDatabase.ChangeListener {
	/** Base de données de l'application. */
	private AppDatabase database = AppDatabase.getInstance();
	/** La date de début de bilan. */
	private Date from;
	/** La date de fin de bilan. */
	private Date to;
	/**
	 * Construit un objet et ouvre la base de données d'application.
	 *
	 * @param context contexte d'application.
	 */
	public ReportLoader(Context context) {
		super(context);
		database.openDefault(context);
	}
	@Override
	protected boolean startObserving() {
		super.startObserving();
		database.addChangeListener(this);
		return true;
	}
	@Override
	protected boolean stopObserving() {
		super.stopObserving();
		database.removeChangeListener(this);
		return true;
	}
	@Override
	public void onChanged(String tableName, long[] ids, boolean data) {
		// Reloads only on changes to repozytorium, or on any change when no table is named.
		if (tableName == null || tableName.equalsIgnoreCase("repozytorium"))
			onContentChanged();
	}
	@Override
	public Payment loadInBackground() {
		// Returns null until both dates are set, and while the database is closed.
		if (database.isOpen() && from != null && to != null)
			return database.getSummary(from, to);
		return null;
	}
	@Override
	public boolean isInterested() {
		return false;
	}
	/** @param range le bilan des opérations. */
	public void setRange(DateRange range) {
		// Takes both ends from the range; the range itself is not kept.
		setRange(range.getStartDate(), range.getEndDate());
	}
	/**
	 * @param from la date de début de bilan.
	 * @param to la date de fin de bilan.
	 */
	public void setRange(Date from, Date to) {
		this.from = from;
		this.to = to;
	}
}
