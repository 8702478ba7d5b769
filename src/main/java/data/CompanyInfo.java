/*
 * Holds the seller's name lines and business details, and the sales representative's id, name and
 * contacts, copied from a cursor by position. A query should use getColumnNames as its column
 * list, so that index 0 is sprnazwa1 and index 13 is akwemail. Changing the order in either the
 * string or the constructor alone shifts every later field.
 */
package data;

import android.database.Cursor;

/**
 * The seller and the sales representative from konfig, read in the order of getColumnNames.
 */
public final class CompanyInfo {

	public String line1, line2, line3, line4;
	public String taxNumber;
	public String phone;
	public String bank;
	public String bankAccount;
	public String registryNumber;
	public String representativeId;
	public String representativeName;
	public String representativeSurname;
	public String representativePhone;
	public String representativeEmail;

	public CompanyInfo(Cursor c) {
		line1 = c.getString(0);
		line2 = c.getString(1);
		line3 = c.getString(2);
		line4 = c.getString(3);
		taxNumber = c.getString(4);
		phone = c.getString(5);
		bank = c.getString(6);
		bankAccount = c.getString(7);
		registryNumber = c.getString(8);
		representativeId = c.getString(9);
		representativeName = c.getString(10);
		representativeSurname = c.getString(11);
		representativePhone = c.getString(12);
		representativeEmail = c.getString(13);
	}

	public static String getColumnNames() {
		// The 14 names map, in order, to the 14 fields the constructor reads.
		return "sprnazwa1, sprnazwa2, sprnazwa3, sprnazwa4, sprnip, sprtelefon, sprbank, sprkonto, sprkrs, akwid, akwimie, akwnazwisko, akwtelefon, akwemail";
	}
}
