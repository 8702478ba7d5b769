/*
 * Wraps one private preferences file named "preferences" and maps typed getters and setters onto
 * string keys grouped by prefixes such as general:, printer:, fiscal:, barcode: and layout:.
 * Readers of device settings build a settings object field by field, and each key has a default
 * used when it is absent. Enum-like values are stored as strings and parsed with a fallback. Table
 * layouts and filters are keyed per table with a suffix taken from the lowercased table name, so
 * the read and write methods must build keys the same way. Static helpers copy a whole preference
 * set into another one.
 */
package content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.scanner.ActionType;
import app.scanner.BarcodeFormat;
import app.scanner.BarcodeModel;
import app.scanner.BarcodeSettings;
import app.scanner.ScanMode;
import app.util.ConversionUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import connection.ConnectionType;
import data.FilterSpec;
import data.TableSpec;
import print.LineSpacing;
import print.PrinterCommand;
import print.PrinterModel;
import print.PrinterSettings;
import print.PrinterType;
import print.Separator;
import print.fiscal.ConnectionSettings;
import print.fiscal.FiscalBrand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SettingsStore
{
  /**
   * The single backing store; every instance method reads or writes through it, and instances
   * built from any context share the same named file.
   */
  private SharedPreferences preferences;

  public SettingsStore(Context context)
  {
    // MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed it,
    // so values written elsewhere can be seen here.
    preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
  }

  public boolean isInterfaceSet(PrinterType type)
  {
    String key;
    // Only the fiscal and main printers have an interface key; any other printer type is reported
    // as unset without reading preferences.
    switch (type)
    {
    case FISCAL:
      key = "fiscal:interface";
      break;
    case MAIN:
      key = "printer:interface";
      break;
    default:
      return false;
    }
    // An absent key parses to the NONE fallback, so a printer counts as set only once an interface
    // other than NONE has been stored.
    return ConnectionType.parse(preferences.getString(key, null), ConnectionType.NONE) != ConnectionType.NONE;
  }

  public long getMark(String docKind)
  {
    // Lowercasing with Locale.US keeps the key independent of the device language, so "INV" and
    // "inv" both map to "general:mark-inv"; setMark builds the same key. -1 means no mark was
    // stored.
    return preferences.getLong(String.format("general:mark-%s", docKind.toLowerCase(Locale.US)), -1);
  }

  public ConnectionSettings getFiscalSettings()
  {
    ConnectionSettings settings = new ConnectionSettings();
    settings.connectionType = ConnectionType.parse(preferences.getString("fiscal:interface", null), ConnectionType.NONE);
    settings.address = preferences.getString("fiscal:address", null);
    settings.sppChannel = preferences.getInt("fiscal:channel", 0);
    // The fiscal connection defaults to secure, while getPrinterSettings defaults the printer
    // connection to not secure.
    settings.secure = preferences.getBoolean("fiscal:secure", true);
    settings.host = preferences.getString("fiscal:network-address", null);
    settings.port = preferences.getInt("fiscal:port", 0);
    settings.printerModel = FiscalBrand.parse(preferences.getString("fiscal:protocol", null), FiscalBrand.NOVITUS);
    settings.charsetName = preferences.getString("fiscal:charset", null);
    return settings;
  }

  public int getFontScale()
  {
    // -1 is returned when no scale was stored, so callers have to treat it as "not set" rather
    // than as a scale.
    return preferences.getInt("general:font-scale", -1);
  }

  public boolean isGrossPrices()
  {
    return preferences.getBoolean("general:gross-prices", false);
  }

  public boolean isKeepInputMethod()
  {
    return preferences.getBoolean("general:keep-input-method", false);
  }

  public String getDatabase()
  {
    return preferences.getString("general:database", "default.dat");
  }

  public long getUpdateCheckDate()
  {
    return preferences.getLong("general:update-check-date", 0);
  }

  /**
   * Address of the update server, scheme and host without a trailing slash.
   */
  public String getUpdateServer()
  {
    return preferences.getString("general:update-server", "http://updates.example");
  }

  /**
   * Address of the EU VIES service's REST interface, without a trailing slash.
   */
  public String getViesServer()
  {
    return preferences.getString("general:vies-server", "https://ec.europa.eu/taxation_customs/vies/rest-api");
  }

  public int getVersion()
  {
    return preferences.getInt("general:version", 0);
  }

  public boolean isPriceParams()
  {
    return preferences.getBoolean("general:price-params", true);
  }

  public HashMap<PrinterCommand, byte[]> getEncodedValues()
  {
    HashMap<PrinterCommand, byte[]> encodedValues = new HashMap<>(9);
    // Each command has its own preference key holding the bytes as a hex string.
    for (PrinterCommand command : PrinterCommand.values())
    {
      byte[] data = ConversionUtils.hexToBytes(preferences.getString(command.getPreferenceKey(), null));
      // Absent or empty values are left out, so the map holds only commands with at least one
      // byte.
      if (data != null && data.length > 0)
        encodedValues.put(command, data);
    }
    return encodedValues;
  }

  public int getCopies()
  {
    return preferences.getInt("printer:copies", 1);
  }

  public PrinterSettings getPrinterSettings()
  {
    PrinterSettings settings = new PrinterSettings();
    settings.connectionType = ConnectionType.parse(preferences.getString("printer:interface", null), ConnectionType.NONE);
    settings.deviceAddress = preferences.getString("printer:address", null);
    settings.channel = preferences.getInt("printer:channel", 0);
    settings.secure = preferences.getBoolean("printer:secure", false);
    settings.networkAddress = preferences.getString("printer:network-address", null);
    // Without a stored port, 9100 is used; without a stored page width, 40 is used.
    settings.port = preferences.getInt("printer:port", 9100);
    settings.usbInterface = preferences.getInt("printer:usb-interface", 0);
    settings.macAddress = preferences.getString("printer:mac-address", null);
    settings.model = PrinterModel.parse(preferences.getString("printer:model", null), PrinterModel.USER_DEFINED);
    settings.charset = preferences.getString("printer:charset", null);
    settings.locale = LocaleUtils.parseLocale(preferences.getString("printer:language", "_"));
    settings.startDelay = preferences.getInt("printer:delay", 0);
    settings.endDelay = preferences.getInt("printer:delay-end", 0);
    settings.copyDelay = preferences.getInt("printer:delay-copy", 0);
    settings.width = preferences.getInt("printer:page-width", 40);
    settings.pageHeight = preferences.getInt("printer:page-height", 0);
    settings.pageFeed = preferences.getInt("printer:page-feed", 0);
    settings.separator = Separator.parse(preferences.getString("printer:separator", null), Separator.NONE);
    settings.lineSpacing = LineSpacing.parse(preferences.getString("printer:line-spacing", null), LineSpacing.SINGLE);
    settings.footer = preferences.getString("printer:footer", null);
    settings.discounts = preferences.getBoolean("printer:discounts", true);
    settings.totalizers = preferences.getBoolean("printer:totalizers", true);
    settings.linkedDocuments = preferences.getBoolean("printer:linked-documents", true);
    settings.comments = preferences.getBoolean("printer:comments", true);
    return settings;
  }

  public Locale getRegion()
  {
    return LocaleUtils.parseLocale(preferences.getString("general:region", ""));
  }

  public int getRediscountMode()
  {
    return preferences.getInt("general:rediscount-mode", 0);
  }

  /**
   * Returns user specified locale value.
   * @return User specified locale value.
   */
  public Locale getLocale()
  {
    // Falls back first to the region setting, then to the device default, then to US when neither
    // gives a locale.
    Locale locale = getRegion();
    if (locale == null || Locale.ROOT.equals(locale))
      locale = Locale.getDefault();
    if (locale == null)
      locale = Locale.US;

    String country = LocaleUtils.getCountryCode(locale.getLanguage());
    // A locale with a language but no country gets the country that LocaleUtils gives for that
    // language; if none is known, the locale stays without a country.
    if (TextUtils.isEmpty(locale.getCountry()) && country != null)
      locale = new Locale(locale.getLanguage(), country);

    return locale;
  }

  public boolean isShowAvailMerch()
  {
    return preferences.getBoolean("general:show-avail-merch", false);
  }

  public boolean isShowEntityCodes()
  {
    return preferences.getBoolean("general:show-entity-codes", false);
  }

  public String getTheme()
  {
    return preferences.getString("general:theme", "DEFAULT");
  }

  public String getDevice()
  {
    return preferences.getString("general:device", "");
  }

  public BarcodeSettings getBarcodeSettings()
  {
    BarcodeSettings settings = new BarcodeSettings();
    // Unlike the printer readers, the fallback here is null, so the barcode interface and model
    // are null when nothing was stored.
    settings.connectionType = ConnectionType.parse(preferences.getString("barcode:interface", null), null);
    settings.model = BarcodeModel.parse(preferences.getString("barcode:model", null), null);
    settings.triggerKey = preferences.getInt("barcode:prefix", 0);
    settings.endKey = preferences.getInt("barcode:suffix", 0);
    settings.keyTimeout = preferences.getInt("barcode:timeout", 500);
    settings.action = ActionType.parse(preferences.getString("barcode:action", null), ActionType.OPEN);
    settings.mode = ScanMode.parse(preferences.getString("barcode:scan-mode", null), ScanMode.SINGLE);
    settings.invertColors = preferences.getBoolean("barcode:inverse-scan", false);
    settings.scanSound = preferences.getBoolean("barcode:sound", true);
    settings.scanVibrate = preferences.getBoolean("barcode:vibrate", false);

    // The stored list is comma separated and the regex drops whitespace around each comma, so "a,
    // b,,c" splits into "a", "b", "" and "c". Without a stored value, all product formats are
    // used.
    for (String format : preferences.getString("barcode:formats", TextUtils.join(",", BarcodeFormat.PRODUCT_FORMATS)).split("\\s*[,]\\s*"))
      if (!TextUtils.isEmpty(format))
      {
        BarcodeFormat formatObj = BarcodeFormat.parse(format, null);
        if (formatObj != null)
          settings.formats.add(formatObj);
      }

    return settings;
  }

  public void setShowEntityCodes(boolean show)
  {
    // apply() updates memory at once and writes to disk in the background, and it reports no
    // failure; all single-value setters here work this way.
    preferences.edit().putBoolean("general:show-entity-codes", show).apply();
  }

  public void setDatabase(String databaseName)
  {
    preferences.edit().putString("general:database", databaseName).apply();
  }

  public void setDevice(String device)
  {
    preferences.edit().putString("general:device", device).apply();
  }

  public boolean isAutoBackup()
  {
    return preferences.getBoolean("backup:auto-backup", false);
  }

  public TableSpec forTable(String name)
  {
    TableSpec table = new TableSpec(name);
    // The layout keys share this suffix, so for table "Goods" the first column is kept under
    // "layout:column-1-goods".
    String suffix = "-" + name.toLowerCase(Locale.US);
    // The presence of the first column key decides whether a stored layout exists. If it does,
    // every column slot is read from preferences, and missing or empty ones become null.
    if (preferences.contains("layout:column-1" + suffix))
      for (int i = 0, count = table.columns.length; i < count; i++)
      {
        String column = preferences.getString("layout:column-" + (i + 1) + suffix, null);
        if (column != null && column.length() == 0)
          column = null;
        table.columns[i] = column;
      }
    else
      table.columns = table.loadColumns();

    // The number of slots comes from the TableSpec's own columns array. clearLayout removes column
    // keys 1 to 9.
    table.matchMode = preferences.getInt("layout:filter-mode" + suffix, 0);
    table.displayMode = preferences.getInt("layout:display-mode" + suffix, table.defaultDisplayMode());
    String searchColumns = preferences.getString("layout:filter-columns" + suffix, null);
    // Null means nothing was stored, so the table's defaults are loaded. An empty string leaves
    // searchColumns as the TableSpec set it. Otherwise the comma list is split with surrounding
    // whitespace trimmed.
    if (searchColumns == null)
      table.searchColumns = table.loadSearchColumns();
    else if (searchColumns.length() > 0)
      table.searchColumns = searchColumns.split("\\s*[,]\\s*");
    table.groupColumn = preferences.getString("layout:filter-group-column" + suffix, table.loadGroupColumn());
    table.sortOrder = preferences.getString("layout:sort-column" + suffix, table.loadSortOrder());
    table.sortDirection = preferences.getInt("layout:sort-direction" + suffix, table.defaultSortDirection());

    // An empty stored group or sort column means none and becomes null, while a missing key keeps
    // the table's default.
    if (table.groupColumn != null && table.groupColumn.length() == 0)
      table.groupColumn = null;

    if (table.sortOrder != null && table.sortOrder.length() == 0)
      table.sortOrder = null;

    return table;
  }

  public void clearLayout(String name)
  {
    String suffix = "-" + name.toLowerCase(Locale.US);

    SharedPreferences.Editor editor = preferences.edit();
    // After these removals the column-1 key is gone, so forTable falls back to the table's default
    // layout.
    for (int i = 0; i < 9; i++)
      editor.remove("layout:column-" + (i + 1) + suffix);

    editor.remove("layout:filter-mode" + suffix)
      .remove("layout:display-mode" + suffix)
      .remove("layout:filter-columns" + suffix)
      .remove("layout:filter-group-column" + suffix)
      .remove("layout:sort-column" + suffix)
      .remove("layout:sort-direction" + suffix)
      .apply();
  }

  public ArrayList<FilterSpec> getFilters(String tableName)
  {
    // Filters use up to five numbered slots under keys of the form
    // general:filter-<slot>-<field>-<table>, where the table part has no leading hyphen, unlike
    // the layout keys.
    ArrayList<FilterSpec> filterList = new ArrayList<>(6);
    NumberFormatter nf = new NumberFormatter();
    String suffix = tableName.toLowerCase(Locale.US);

    for (int i = 0; i < 5; i++)
    {
      String column = preferences.getString(nf.format("general:filter-%d-%s-%s", i, "column", suffix), null);
      // A slot with no column is skipped, so gaps between slots are allowed and the list holds
      // only the filled slots.
      if (column == null)
        continue;

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.tableName = tableName;
      filterSpec.column = column;
      filterSpec.expression = preferences.getString(nf.format("general:filter-%d-%s-%s", i, "expression", suffix), null);
      filterSpec.mode = preferences.getInt(nf.format("general:filter-%d-%s-%s", i, "mode", suffix), 0);
      filterSpec.type = preferences.getInt(nf.format("general:filter-%d-%s-%s", i, "type", suffix), 0);

      filterList.add(filterSpec);
    }
    return filterList;
  }

  public void setPriceParams(boolean priceParams)
  {
    preferences.edit().putBoolean("general:price-params", priceParams).apply();
  }

  public void setShowAvailMerch(boolean showAvailMerch)
  {
    preferences.edit().putBoolean("general:show-avail-merch", showAvailMerch).apply();
  }

  public void setCopies(int copies)
  {
    preferences.edit().putInt("printer:copies", copies).apply();
  }

  public void setRediscountMode(int i)
  {
    preferences.edit().putInt("general:rediscount-mode", i).apply();
  }

  public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    if (listener != null)
      preferences.unregisterOnSharedPreferenceChangeListener(listener);
  }

  public void setGrossPrices(boolean grossPrices)
  {
    preferences.edit().putBoolean("general:gross-prices", grossPrices).apply();
  }

  public void setVersion(int version)
  {
    preferences.edit().putInt("general:version", version).apply();
  }

  public void setUpdateCheckDate(long updateCheckDate)
  {
    preferences.edit().putLong("general:update-check-date", updateCheckDate).apply();
  }

  public void setMark(String docKind, long mark)
  {
    preferences.edit().putLong(String.format("general:mark-%s", docKind.toLowerCase(Locale.US)), mark).apply();
  }

  public void setFilters(ArrayList<FilterSpec> filters)
  {
    // A null or empty list returns without touching the stored filters, so this method never
    // clears every slot.
    if (filters == null || filters.isEmpty())
      return;

    NumberFormatter nf = new NumberFormatter();
    SharedPreferences.Editor editor = preferences.edit();
    // All filters are stored under the table name of the first element, so it must be non-null and
    // the list should belong to a single table.
    String suffix = filters.get(0).tableName.toLowerCase(Locale.US);
    int j = 0;
    for (FilterSpec filterSpec : filters)
    {
      // Null entries are skipped without taking a slot, so stored slots stay packed from 0 upward.
      if (filterSpec == null)
        continue;

      editor
        .putString(nf.format("general:filter-%d-%s-%s", j, "expression", suffix), filterSpec.expression)
        .putString(nf.format("general:filter-%d-%s-%s", j, "column", suffix), filterSpec.column)
        .putInt(nf.format("general:filter-%d-%s-%s", j, "type", suffix), filterSpec.type)
        .putInt(nf.format("general:filter-%d-%s-%s", j, "mode", suffix), filterSpec.mode);
      ++j;
    }

    // Removes slots from the first unused one up to slot 4, so filters left from a longer earlier
    // list do not reappear in getFilters.
    for (int k = j; k < 5; k++)
      editor
        .remove(nf.format("general:filter-%d-%s-%s", k, "expression", suffix))
        .remove(nf.format("general:filter-%d-%s-%s", k, "column", suffix))
        .remove(nf.format("general:filter-%d-%s-%s", k, "type", suffix))
        .remove(nf.format("general:filter-%d-%s-%s", k, "mode", suffix));

    editor.apply();
  }

  public void setEncodedValues(HashMap<PrinterCommand, byte[]> encodedValues)
  {
    // An empty map returns early and leaves the stored command values unchanged.
    if (encodedValues == null || encodedValues.isEmpty())
      return;

    SharedPreferences.Editor editor = preferences.edit();
    // Every command is visited, not just the map's keys: a command with no bytes, or empty bytes,
    // in the map has its stored value removed.
    for (PrinterCommand command : PrinterCommand.values())
    {
      String preferenceKey = command.getPreferenceKey();
      byte[] data = encodedValues.get(command);
      if (data != null && data.length > 0)
        editor.putString(preferenceKey, ConversionUtils.bytesToHex(data));
      else
        editor.remove(preferenceKey);
    }
    editor.apply();
  }

  public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    if (listener != null)
      preferences.registerOnSharedPreferenceChangeListener(listener);
  }

  /**
   * Copy all preference values from one object to another.
   * @param src     Source preference object
   * @param dest    Destination preference object
   * @return        Returns {@code true} if all preferences were copied successfully.
   */
  public static boolean copyPreferences(SharedPreferences src, SharedPreferences dest)
  {
    // Clears the destination first, so afterwards it holds only the copied keys.
    return copyPreferencesFiltered(src, dest, null, true);
  }

  /**
   * Copy preference values from one object to another. It is possible to rename
   * preferences if {@code nameMap} is specified.
   * @param src       Source preference object
   * @param dest      Destination preference object
   * @param nameMap   Mapping of source preference name to destination preference.
   *                  If {@code null} this method will copy all preferences from source
   *                  to destination.
   * @param clear     If {@code true} all previous values in destination preferences will
   *                  be cleared before copying operation.
   * @return          Returns {@code true} if all preferences were copied successfully.
   */
  public static boolean copyPreferencesFiltered(
      SharedPreferences src, SharedPreferences dest, Map<String, String> nameMap, boolean clear)
  {
    SharedPreferences.Editor editor = dest.edit();
    // The clear is queued in the same editor as the copies and is applied before them on commit,
    // so copied keys survive the clear.
    if (clear)
      editor.clear();

    if (nameMap != null)
      for (Map.Entry<String, ?> entry : src.getAll().entrySet())
      {
        // With a name map, source keys that have no entry in the map are not copied, and mapped
        // keys are written under their new names.
        String name = nameMap.get(entry.getKey());
        if (name != null)
          putValue(editor, name, entry.getValue());
      }
    else for (Map.Entry<String, ?> entry : src.getAll().entrySet())
      putValue(editor, entry.getKey(), entry.getValue());

    // commit() writes at once and returns false when the disk write fails, which is what the
    // boolean result reports.
    return editor.commit();
  }

  private static SharedPreferences.Editor putValue(SharedPreferences.Editor editor, String name, Object value)
  {
    // The null test comes before the other checks because null matches no instanceof test;
    // putString with a null value removes the key from the destination.
    if (value instanceof String || value == null)
      return editor.putString(name, (String) value);

    if (value instanceof Integer)
      return editor.putInt(name, (Integer) value);

    if (value instanceof Boolean)
      return editor.putBoolean(name, (Boolean) value);

    if (value instanceof Long)
      return editor.putLong(name, (Long) value);

    // Sets read from SharedPreferences are string sets, which is why this cast to Set<String>
    // holds for values coming from getAll.
    if (value instanceof Set<?>)
      return editor.putStringSet(name, (Set<String>) value);

    // Values of any other type reach this point and are returned without being written.
    return editor;
  }
}
