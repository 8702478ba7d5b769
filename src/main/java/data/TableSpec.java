/*
 * Maps a table name, in any letter case, to the query settings a list screen needs: which columns
 * to select, which to search, how to group and sort rows, and whether the table carries a date.
 * forTable is the entry point: the constructor lower-cases the name, then each per-table load
 * method fills one field. Each load method is a switch over the lower-cased name and returns null
 * or 0 for names it does not list. columnList and globPattern turn the stored settings into SQL
 * fragments, while columnsFor lists a table's full column set without building a spec. equals and
 * hashCode use every field, so two specs produced by forTable for the same name compare equal.
 */
package data;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Describes the static parameters of table.
 * 
 */
public class TableSpec
{
	/**
	 * Table name
	 */
	public String tableName;

	/**
	 * Column list
	 */
	public String[] columns;

	/**
	 * Search columns list
	 */
	public String[] searchColumns;

	/**
	 * Grouping column name
	 */
	public String groupColumn;
	
	/**
	 * Sorting expression
	 */
	public String sortOrder;
	
	/**
	 * Search match mode
	 */
	public int matchMode;

	/**
	 * Document flag
	 */
	public int docFlag;
	
	/**
	 * Date flag, 1 if the table has a date column
	 */
	public int dateKind;

	/**
	 * List display mode
	 */
	public int displayMode;

	/**
	 * Sort direction, 0 ascending
	 */
	public int sortDirection;
	
	/**
	 * Creates a new table specification
	 * 
	 * @param tableName Table name, case-insensitive
	 */
	public TableSpec(String tableName)
	{
		// The null check must come before toLowerCase, which would otherwise fail with a
		// NullPointerException instead of this message.
		if (tableName == null)
			throw new IllegalArgumentException("Table is null");
		
		// Lower-casing with a fixed locale lets every switch below match on lower-case literals,
		// so "Towary" and "towary" give the same spec; Locale.US keeps the result independent of
		// the device's language settings.
		this.tableName = tableName.toLowerCase(Locale.US);
		// A fresh spec starts with nine empty column slots, the same length as every array
		// loadColumns returns; columnList renders each empty slot as NULL.
		columns = new String[9];
	}
	
	/**
	 * Gets the columns list as a single string for a query
	 * 
	 * @return Columns list 
	 */
	public String columnList()
	{
		StringBuilder builder = new StringBuilder(200);

		// The select list always starts with _id, then one entry per slot. Example: for
		// "rozliczenia" the result is "_id, tytulem, NULL, NULL, kwota, opis, NULL, NULL, NULL,
		// NULL"; when columns is null, as forTable leaves it for an unknown table, the result is
		// just "_id".
		builder.append("_id");
		
		if (columns != null)
		{
			for (String column : columns)
			{
				builder.append(", ");
				
				// Null slots become the SQL literal NULL, so the number and positions of selected
				// columns stay fixed whatever the table fills in.
				if (column == null)
					column = "NULL";

				builder.append(column);
			}
		}
		
		return builder.toString();
	}

	/**
	 * Gets the displayed columns for this table
	 * 
	 * @return Columns list 
	 */
	public String[] loadColumns()
	{
		// Each array has nine entries whose position matters, since null entries hold their place
		// in the select list built by columnList; the entry at index 2 is null for every table
		// here.
		switch (tableName)
		{
			case "towary":
				return new String[]{ "nazwa", null, null, "skrot", "grupa", null, "stan", "vatstawka", "cena" };
			
			case "dokumenty":
				return new String[]{ "nazwa1klienta", null, null, "id", "utworzony", null, "netto", "brutto", "kasa" };
			
			case "klienci":
				return new String[]{ "nazwa1", null, null, "skrot", "nip", null, "rabat", "typplat", "dniplat" };
				
			case "magazyny":
				return new String[]{ "nazwa1", null, null, "skrot", "nazwa2", null, "adres", "kod", "miejscowosc" };
				
			case "zadania":
				return new String[]{ "nazwa", "nazwa1klienta", null, "opis", null, null, "datarozpoczecia", "datazakonczenia", null };
			
			case "plan":
				return new String[]{ "nazwa", "nazwa1klienta", null, "opis", "uwagi", null, "datarozpoczecia", "datazakonczenia", null };
				
			case "rozliczenia":
				return new String[]{ "tytulem", null, null, "kwota", "opis", null, null, null, null };
				
			case "rozrachunki":
				return new String[]{ "nazwaklienta", null, null, "iddokumentu", "dataplat", null, "typ", "wartoscpocz", "dozaplaty" };
			
			case "historia_dokumenty":
				return new String[]{ "nazwa1klienta", null, null, "iddokumentu", "skrotklienta", null, "typdokumentu", "data", null };
			
			case "historia_pozycje":
				return new String[]{ "nazwatowaru", null, null, "skrottowaru", "grupa", null, "ilosc", "jm", "cena" };
			
			case "historia_obroty":
				return new String[]{ "nazwatowaru", null, null, "skrottowaru", "grupa", "data", "ilosc", "jm", "cena" };
			
			case "pozycje":
				return new String[]{ "nazwatowaru", null, null, "skrottowaru", "opis", null, "ilosc", "cenan", "cenab" };
			
			case "kaucje":
				return new String[]{ "nazwatowaru", null, null, "skrottowaru", "uwagi", null, "ilosc", "cena", "datawydania" };
				
			case "repozytorium":
				return new String[]{ "nazwa1klienta", null, null, "id", "utworzony", null, "netto", "brutto", "kasa" };
			
			default:
				return null;
		}
	}
	
	/**
	 * Checks if this is the products table
	 * 
	 * @return 1 for the products table, 0 otherwise 
	 */
	public int productFlag()
	{
		// Only "towary" gives 1; because the name was lower-cased in the constructor, any casing
		// of that name matches.
		switch (tableName)
		{
			case "towary":
				return 1;
			
			default:
				return 0;
		}
	}
	
	/**
	 * Gets the columns to search
	 * 
	 * @return Columns to search 
	 */
	public String[] loadSearchColumns()
	{
		// The columns returned here are the ones matched against a search term with the pattern
		// from globPattern. "plan" and "zadania" share one list, as do the two history item
		// tables. Unlisted tables such as "pozycje" or "kaucje" get null.
		switch (tableName)
		{
			case "towary":
				return new String[]{ "nazwa", "skrot", "barkod" };
				
			case "klienci":
				return new String[]{ "nazwa1", "nazwa2", "skrot", "nip2" };
			
			case "magazyny":
				return new String[]{ "nazwa1", "nazwa2", "skrot" };
			
			case "plan":
			case "zadania":
				return new String[]{ "id", "nazwa1klienta", "skrotklienta", "nazwa" };
			
			case "dokumenty":
				return new String[]{ "id", "utworzony", "nazwa1klienta", "skrotklienta" };
			
			case "rozrachunki":
				return new String[]{ "iddokumentu", "nazwaklienta", "skrotklienta", "datawyst" };
			
			case "historia_dokumenty":
				return new String[]{ "nazwa1klienta", "nazwa2klienta", "skrotklienta", "iddokumentu" };
			
			case "historia_pozycje":
			case "historia_obroty":
				return new String[]{ "nazwatowaru", "skrottowaru" };
			
			default:
				return null;
		}
	}
	
	/**
	 * Gets the column name for grouping rows
	 * 
	 * @return Column for grouping column
	 */
	public String loadGroupColumn()
	{
		// Several tables share a grouping column: "dokumenty" and "rozrachunki" both group by typ,
		// and "towary" and both history item tables group by grupa.
		switch (tableName)
		{
			case "towary":
				return "grupa";
			
			case "dokumenty":
				return "typ";
			
			case "klienci":
			case "magazyny":
				return "miejscowosc";
			
			case "rozrachunki":
				return "typ";
				
			case "historia_pozycje":
			case "historia_obroty":
				return "grupa";
			
			case "plan":
			case "zadania":
				return "lokalizacja";
			
			case "historia_dokumenty":
				return "data";
			
			default:
				return null;
		}
	}
	
	/**
	 * Gets the sort order for a query
	 * 
	 * @return Sort expression
	 */
	public String loadSortOrder()
	{
		// The returned text is a SQL ORDER BY expression; null means no explicit order for that
		// table.
		switch (tableName)
		{
			case "plan":
				// In SQL, "IS NULL" yields 0 or 1, so sorting by it first puts rows that have a
				// start date ahead of rows without one, then orders the dated rows by that date.
				return "datarozpoczecia IS NULL, datarozpoczecia";

			case "zadania":
				return "priorytet";
			
			case "dokumenty":
				return "utworzony";
			
			case "rozrachunki":			
				return "dataplat";
			
			case "historia_dokumenty":
			case "historia_obroty":
				return "data";
			
			case "kaucje":
				return "datawydania";
			
			default:
				return null;
		}
	}
	
	/**
	 * Checks if a table has a date field
	 * 
	 * @return 1 if the table has a date field, 0 otherwise
	 */
	@SuppressWarnings("incomplete-switch")
	public int isDated()
	{
		// Only these three tables return 1; every other name leaves the switch without a match and
		// reaches the return of 0 below.
		switch (tableName)
		{
			case "dokumenty":
			case "historia_dokumenty":
			case "historia_obroty":
				return 1;
		}
		
		return 0;
	}
	
	/**
	 * Gets a search pattern depending on match mode
	 * 
	 * @return Search pattern as string
	 */
	public String globPattern()
	{
		// Each pattern takes two %s arguments for String.format: the column, then the search term.
		// Mode 1 matches a prefix, mode 2 a suffix, and any other value, including 0, which
		// forTable leaves in place, matches anywhere. Example: with mode 1, formatting with
		// "nazwa" and "abc" gives "nazwa GLOB 'abc*'". SQLite GLOB is case-sensitive.
		switch (matchMode)
		{
			case 1:
				return "%s GLOB '%s*'";
			
			case 2:
				return "%s GLOB '*%s'";
			
			default:
				return "%s GLOB '*%s*'";
		}
	}
	
	/**
	 * Gets the default display mode of the list
	 * 
	 * @return 0
	 */
	public int defaultDisplayMode()
	{
		return 0;
	}

	/**
	 * Gets the default sort direction
	 * 
	 * @return 0, ascending
	 */
	public int defaultSortDirection()
	{
		return 0;
	}

	/**
	 * Gets the SQL expression giving the photo file of a row
	 * 
	 * @return NULL, no photos
	 */
	public String getPhotoExpression()
	{
		// The result is SQL text, so the literal NULL can sit in a select list as a column
		// expression.
		return "NULL";
	}

	/**
	 * Gets the directory whose changes reload the list
	 * 
	 * @return null, nothing to watch
	 */
	public String getWatchPath()
	{
		return null;
	}

	/**
	 * Gets a table specification for a given table
	 * 
	 * @param tableName Table Name
	 * @return Table specification
	 */
	public static TableSpec forTable(String tableName)
	{
		// The constructor checks and lower-cases the name first, and every load call below
		// switches on that lower-cased name. Fields not set here (matchMode, docFlag, displayMode
		// and sortDirection) keep their Java default of 0. An unknown name yields null columns,
		// searchColumns, groupColumn and sortOrder, with dateKind 0.
		TableSpec spec = new TableSpec(tableName);
		
		// Replaces the nine empty slots set by the constructor, or sets null for a table
		// loadColumns does not list.
		spec.columns = spec.loadColumns();
		spec.searchColumns = spec.loadSearchColumns();
		spec.groupColumn = spec.loadGroupColumn();
		spec.sortOrder = spec.loadSortOrder();
		spec.dateKind = spec.isDated();

		return spec;
	}
	
	/**
	 * Gets all columns of a given table
	 * 
	 * @param table Table Name
	 * @return Column names
	 */
	public static String[] columnsFor(String table)
	{
		if (table == null)
			throw new IllegalArgumentException("Table is null");
		
		// Unlike the instance loaders, this works from the name passed in, lower-cased here so
		// lookup ignores case. It returns the full column set of the table rather than the nine
		// display slots.
		switch (table.toLowerCase(Locale.US))
		{
			case "towary":
				return new String[]{ "id", "skrot", "nazwa", "opis", "producent", "typ", "grupa", "klasa", "stan",
					"stanpomocniczy", "stanogolny", "jm", "opak", "vatstawka", "swwpkwiu", "cena", "cenab", "cena1",
					"cenab1", "cena2", "cenab2", "cena3", "cenab3", "cena4", "cenab4", "cena5", "cenab5", "cena6",
					"cenab6", "cena7", "cenab7", "cena8", "cenab8", "cena9", "cenab9", "cenam", "cenaz", "cenat",
					"cenau", "cenak", "idr", "grupar", "rabatmax", "marzamin", "barkod", "link", "wymaganezezwolenia",
					"uwagi", "info1", "info2", "info3", "nowy", "blokada", "promocja" };
			
			case "dokumenty":
				return new String[]{ "id", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "idplatnika", "idnabywcy",
					"typ", "numer", "utworzony", "zmodyfikowany", "zatwierdzony", "typplat", "dniplat", "typreal",
					"dnireal", "numerceny", "rabat", "netto", "vat", "brutto", "kasa", "marza", "komentarz", "kodwiz",
					"licznik", "odbrutta" };
			
			case "klienci":
				return new String[]{ "id", "skrot", "nazwa1", "nazwa2", "adres", "numerdomu", "numerlokalu", "kod",
					"miejscowosc", "wojewodztwo", "powiat", "gmina", "poczta", "kraj", "nip2", "telefon", "email",
					"link", "grupa", "trasa", "rola", "idr", "grupar", "rabat", "typplat", "dniplat", "numerceny",
					"dlug", "limitdlugu", "dniprzeterm", "limitprzeterm", "zezwolenia", "uwagi", "info1", "info2",
					"info3", "nowy", "blokada", "ograniczenie", "liczbanal", "liczbanalpoterm", "sumanal",
					"sumanalpoterm", "liczbazob", "liczbazobpoterm", "sumazob", "sumazobpoterm", "saldoroz",
					"saldorozpoterm" };
			
			case "magazyny":
				return new String[]{ "id", "skrot", "nazwa1", "nazwa2", "adres", "kod", "miejscowosc", "blokada" };
			
			case "zadania":
				return new String[]{ "id", "idklienta", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "nazwa", "opis",
					"kategoria", "lokalizacja", "datarozpoczecia", "godzinarozpoczecia", "datazakonczenia",
					"godzinazakonczenia", "czynnosc", "parametry", "priorytet", "przypomienie", "nowe" };
			
			case "plan":
				return new String[]{ "id", "idklienta", "skrotklienta", "nazwa1klienta", "nazwa2klienta", "nazwa",
					"opis", "uwagi", "kategoria", "lokalizacja", "datarozpoczecia", "datazakonczenia", "datawykonania",
					"dataprzypomnienia", "status", "czynnosc", "parametry", "priorytet", "przypomienie", "nowe" };
			
			case "rozliczenia":
				return new String[]{ "idroz", "typroz", "numerroz", "datawystroz", "tytulem", "kwota", "opis" };
			
			case "rozrachunki":
				return new String[]{ "iddokumentu", "typ", "numer", "idklienta", "skrotklienta", "nazwaklienta",
					"datawyst", "dataplat", "dnipoterminie", "dozaplaty", "wartoscpocz", "uwagi", "nowy" };
			
			case "historia_dokumenty":
				return new String[]{ "iddokumentu", "typdokumentu", "idklienta", "skrotklienta", "nazwa1klienta",
					"nazwa2klienta", "data", "uwagi" };
			
			case "historia_pozycje":
				return new String[]{ "iddokumentu", "typdokumentu", "idtowaru", "skrottowaru", "nazwatowaru", "grupa",
					"producent", "jm", "ilosc", "cena", "data", "opis" };
			
			case "historia_obroty":
				return new String[]{ "idtowaru", "skrottowaru", "nazwatowaru", "grupa", "jm", "ilosc", "cena", "data" };
			
			case "pozycje":
				return new String[]{ "idtowaru", "skrottowaru", "nazwatowaru", "grupatowaru", "ilosc", "zwroty",
					"opakowan", "numerceny", "cena", "cenan", "cenab", "cenaz", "rabat", "upustn", "upustb", "wartoscn",
					"wartoscb", "vatstawka", "jm", "opis", "wartosccechy", "uzgodnienie", "zmiana" };
			
			// no columns for kaucje
			
			default:
				// Reached for "kaucje" and for any name not listed above.
				return null;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		// Arrays are compared by content, so two separately built column arrays holding the same
		// names match; Arrays.equals and TextUtils.equals both treat two nulls as equal.
		if (o instanceof TableSpec)
		{
			TableSpec s = (TableSpec) o;
			
			// verify each fields for equality
			return Arrays.equals(columns, s.columns) &&
				Arrays.equals(searchColumns, s.searchColumns) &&
				TextUtils.equals(tableName, s.tableName) &&
				TextUtils.equals(sortOrder, s.sortOrder) &&
				TextUtils.equals(groupColumn, s.groupColumn) &&
				matchMode == s.matchMode &&
				docFlag == s.docFlag &&
				dateKind == s.dateKind &&
				displayMode == s.displayMode &&
				sortDirection == s.sortDirection;
		}

		return false;
	}

    @Override
    public int hashCode()
	{
    	// Mixes exactly the fields that equals compares, each step multiplying by 31 and adding
    	// the next field's hash, so equal specs always hash the same. Arrays.hashCode gives 0 for
    	// a null array, and the string fields use 0 for null explicitly.
    	int result = 31 + Arrays.hashCode(columns);
    	
    	result = result * 31 + Arrays.hashCode(searchColumns);
    	result = result * 31 + (tableName == null ? 0 : tableName.hashCode());
    	result = result * 31 + (sortOrder == null ? 0 : sortOrder.hashCode());
    	result = result * 31 + (groupColumn == null ? 0 : groupColumn.hashCode());
    	result = result * 31 + matchMode;
    	result = result * 31 + docFlag;
    	result = result * 31 + dateKind;
    	result = result * 31 + displayMode;
    	result = result * 31 + sortDirection;
        
        return result;
    }
}
