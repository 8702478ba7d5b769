package data;

import android.database.Cursor;

/**
 * A purchase history line: uiddokumentu, iddokumentu, typdokumentu, idtowaru, jm, ilosc, cena,
 * data, opis.
 */
public final class HistoryEntry {

	public long documentUid;
	public String documentId;
	public String documentType;
	public String code;
	public String unit;
	public double totalValue;
	public double unitPrice;
	public String date;
	public String note;

	public HistoryEntry(Cursor c) {
		documentUid = c.getLong(0);
		documentId = c.getString(1);
		documentType = c.getString(2);
		code = c.getString(3);
		unit = c.getString(4);
		totalValue = c.getDouble(5);
		unitPrice = c.getDouble(6);
		date = c.getString(7);
		note = c.getString(8);
	}
}
