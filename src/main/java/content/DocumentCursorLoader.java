package content;

import android.content.Context;
import android.database.Cursor;

import data.AppDatabase;
import data.ReportRow;
import data.TableSpec;

import java.util.Locale;

/**
 * Charge les documents depuis la base de données en tâche de fond.
 */
public final class DocumentCursorLoader extends ContentLoader<Cursor> implements AppDatabase.ChangeListener {
	/** Base de données de l'application. */
	private AppDatabase database = AppDatabase.getInstance();
	/** Tampon de construction de la requête. */
	private StringBuilder queryBuilder;
	/** Table spécifications. */
	private TableSpec table;
	/** Colonnes à retourner. */
	private String columns;
	/** Filtre de la table. */
	private ReportRow filter;
	/**
	 * Construit un objet et ouvre la base de données d'application.
	 *
	 * @param context contexte d'application.
	 */
	public DocumentCursorLoader(Context context) {
		super(context);
		database.openDefault(context);
		queryBuilder = new StringBuilder(700);
	}
	/**
	 * Construit et retourne l'expression SQL pour la requête.
	 */
	private String buildQuery() {
		// The builder is reused between loads, so it is cleared first.
		queryBuilder.setLength(0);
		queryBuilder.append("SELECT ").append(columns)
		.append(" FROM ").append(table.tableName);
		// The condition is followed by a date window. %tF prints yyyy-MM-dd and the end bound adds
		// 23:59:59, so the whole end day is included. Equal start and end dates select that single
		// day.
		String condition = null;
		// Condition sur le type de documents selon le filtre.
		switch (filter.type) {
		case 0:
			condition = "typ = 'FK'"; break;
		case 1:
			condition = "typ = 'PR'"; break;
		case 2:
			condition = "typ = 'DD'"; break;
		case 3:
			condition = "typ = 'DZ'"; break;
		case 4:
			condition = "typ IN ('FK','PR','DD','DZ')"; break;
		case 5:
			condition = "typ = 'ZA'"; break;
		case 6:
			condition = "typ IN ('FK','PR','DD','DZ','ZA')"; break;
		case 7:
			condition = "typ IN ('KP','KPS')"; break;
		case 8:
			condition = "typ IN ('KW','KWS')"; break;
		case 9:
			condition = "typ IN ('KP','KPS','KW','KWS')"; break;
		case 10:
			condition = "typ IN ('FK','PR','KP','KPS','KW','KWS') AND kasa != 0"; break;
		case 11:
			condition = "typ = 'MP'"; break;
		case 12:
			condition = "typ = 'MW'"; break;
		case 13:
			condition = "typ IN ('MP','MW')"; break;
		} queryBuilder.append(" WHERE ").append(condition).append(" AND ")
		.append(String.format(Locale.US, "utworzony BETWEEN '%1$tF' AND '%2$tF 23:59:59'", filter.startDate, filter.endDate))
		.append(" ORDER BY utworzony DESC");
		return queryBuilder.toString();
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
		// A null table name stands for any table, so it also triggers a reload.
		if (tableName == null || tableName.equalsIgnoreCase(table.tableName))
			onContentChanged();
	}
	@Override
	public Cursor loadInBackground() {
		// Without a filter nothing is loaded.
		if (filter == null) return null;
		Cursor result = null;
		if (database.isOpen()) {
			String query = buildQuery();
			// The SQL text is stored on the filter before the query runs.
			filter.setNote(query);
			result = database.rawQuery(query, new String[0]);
			// Places the cursor before the first row so callers can start with moveToNext.
			result.moveToPosition(-1);
		} return result;
	}
	@Override
	public boolean isInterested() {
		return false;
	}
	@Override
	public void releaseResult(Cursor result) {
		if (result != null && false == result.isClosed())
			result.close();
	}
	/** @param table la table spécifications. */
	public void setTable(TableSpec table) {
		// The same spec instance keeps the cached column list.
		if (this.table == table)
			return;
		this.table = table;
		this.columns = table.columnList();
	}
	/** @param filter le filtre de la table. */
	public void setFilter(ReportRow filter) {
		this.filter = filter;
	}
}
