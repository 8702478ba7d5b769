package db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

/**
 * Binds values to a compiled statement one after another: each bind takes the next parameter,
 * starting at 1 after clear(). Enums are bound by their text, booleans as 1 or 0, null as NULL.
 */
public final class StatementBinder {
	private SQLiteStatement statement;
	private int index;

	public StatementBinder() {
	}

	public StatementBinder(SQLiteStatement statement) {
		this.statement = statement;
	}

	public void setStatement(SQLiteStatement statement) {
		this.statement = statement;
		this.index = 0;
	}

	public void clear() {
		statement.clearBindings();
		index = 0;
	}

	public void bind(Object value) {
		DatabaseUtils.bindObjectToProgram(statement, ++index, value instanceof Enum ? value.toString() : value);
	}
}
