package data;

import android.content.res.Resources;
import android.database.Cursor;

import com.mayer.esale2.R;

/**
 * A price level: its number (-5 to 9) and its name from ceny.
 */
public final class ChoiceItem {

	public int id;
	public String name;

	public ChoiceItem(Cursor c) {
		id = c.getInt(0);
		name = c.getString(1);
	}

	public ChoiceItem(String name, int id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * @return the name, or "Price N" for a level without one
	 */
	public String getLabel(Resources resources) {
		return name != null ? name : resources.getString(R.string.price_level, id);
	}

	@Override
	public String toString() {
		return name;
	}
}
