/*
 * Checks a licence key against an identifier taken either from the SD card's CID file or from the
 * phone's device id. It stores a registered key in license.lic and can also ask a server about
 * that identifier. checkKey rebuilds the expected key by passing the 10 id bytes through
 * deriveKey, seeded with a string made of the storage char, fixed text, the type char and the id
 * hex; on a match it caches the key, type and source in this singleton. verifyStoredLicense parses
 * license.lic and either compares it with that cache or calls checkKey. register writes the file
 * and informs analytics and the weakly held listeners.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import app.AppApplication;

import com.mayer.esale2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

public final class LicenseManager {

    private static LicenseManager instance;
    /**
     * One client is shared by every checkOnline call. It has no response cache, so every probe
     * goes out to the network.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .cache(null)
            .build();
    /**
     * Holds the hex key followed by the id's uid string, set by checkKey on a match.
     * verifyStoredLicense rebuilds the same concatenation to compare against it.
     */
    private String licenseKey;
    private int licenseType; // one of LICENSE_TYPES, 0 when no license is verified
    private int sourceType; // 'D' - device id, 'S' - SD card id
    /**
     * Weak keys let listeners that are no longer referenced elsewhere drop out without
     * removeListener. The values are never used.
     */
    private final WeakHashMap<LicenseListener, Object> listeners = new WeakHashMap<>(2);

    /**
     * When checkKey gets no type, it tries the types in this order and stops at the first match.
     */
    private static final int[] LICENSE_TYPES = {'S', 'F', 'L', 'T', 'B'}; // Standard, Full, Start, Trial, B2B

    private LicenseManager() { }

    public static LicenseManager getInstance() {
        if (null == instance) instance = new LicenseManager();
        return instance;
    }

    /**
     * Output has the same length as the input. Each byte is the low 8 bits of the input byte XORed
     * with the CRC of the whole input and the CRC of the decimal text of the previous result,
     * starting from 255. Every output byte therefore depends on all of the input and on the byte
     * before it.
     */
    private byte[] scramble(byte[] src) {
        byte[] out = new byte[src.length];
        CRC32 crc32 = new CRC32();
        crc32.update(src);
        final long seed =  crc32.getValue();
        long nxtseed = 255L;
        for (int ix = 0; ix < src.length; ix++) {
            crc32.reset();
            crc32.update(Long.toString(nxtseed).getBytes());
            nxtseed = src[ix] ^ seed ^ crc32.getValue();
            out[ix] = (byte)(nxtseed & (long)0xFF);
        }
        return out;
    }

    /**
     * Rejects null data, or data outside 1 to 256 bytes, with IllegalArgumentException. It builds
     * a 256-entry table by running eight shift-and-XOR rounds per entry, starting from the CRC of
     * the scrambled key plus the key length. Each entry continues from the previous value.
     */
    private byte[] deriveKey(byte[] data, String key) {

        if (null == data) {
            throw new IllegalArgumentException("Data is null");
        }

        int dataLength = data.length;

        if (dataLength < 1 || dataLength > 256) {
            throw new IllegalArgumentException("Invalid data length");
        }

        long[] lut = new long[256];
        byte[] out = new byte[dataLength];

        CRC32 crc32 = new CRC32();
        crc32.update(scramble(key.getBytes()));

        long fetchRes = crc32.getValue() + key.length();
        int iCnt;

        // The value carries over from one table entry to the next
        for (iCnt = 0; iCnt < 256; iCnt++) {

            for (int ix = 0; ix < 8; ix++) {
                if ((fetchRes & 1) == 1) {
                    fetchRes = (fetchRes >>> 1) ^ 0xedb88320L;
                } else {
                    fetchRes >>>= 1;
                }
            }

            lut[iCnt] = fetchRes;
        }

        for (iCnt = 0; iCnt < dataLength; iCnt++) {
            // Each output byte is the data byte XORed with the low byte of its table entry and a
            // byte taken from bits 8 to 15 of a second entry. The output length always equals the
            // data length.
            out[iCnt] = (byte)(data[iCnt] ^ (short)(lut[iCnt & 0xFF] & 0xFFFF) ^ (byte)((lut[(iCnt >>> 16) & 0xFF] >> 8) & 0xFF));
        }

        return out;
    }

    /**
     * Reads both identifiers on every call. 'S' or 'D' restricts the search to that source, and
     * null comes back if it is unavailable. Any other value, such as 0, prefers the SD card and
     * falls back to the device id.
     */
    private LicenseId findKey(int storageType) {
        String sdcardId = readSdCardId();
        String deviceId = readDeviceId();
        if (storageType == 'S') return sdcardId != null ? new LicenseId(sdcardId, false) : null;
        if (storageType == 'D') return deviceId != null ? new LicenseId(deviceId, true) : null;
        if (sdcardId != null) return new LicenseId(sdcardId, false);
        if (deviceId != null) return new LicenseId(deviceId, true);
        return null;
    }

    /**
     * Returns the matched licence type char, or 0. Only a missing identifier clears the cached
     * key, type and source; a mere mismatch leaves an earlier cached result in place.
     */
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    public int checkKey(String key, int storageType, int licenseType) {
        LicenseId id = findKey(storageType);
        if (id == null) {
            licenseKey = null;
            this.licenseType = 0;
            this.sourceType = 0;
            return 0;
        }
        // A storage type of 0 is resolved to the source findKey actually used, so both the seed
        // and the cached sourceType name it.
        if (storageType == 0) storageType = id.fromDevice ? 'D' : 'S';
        // Removes everything but hex digits, such as dashes or spaces, so a grouped key typed by
        // the user still compares.
        key = key.replaceAll("[^0-9A-Fa-f]", "");
        StringBuilder sb = new StringBuilder(40);
        byte[] idBytes = id.getKeyBytes();
        String r;
        if (licenseType != 0) {
            r = ConversionUtils.bytesToHex(deriveKey(idBytes, sb.append((char) storageType).append("9999ESALE0200").append((char) licenseType).append(ConversionUtils.bytesToHex(idBytes)).toString()));
            if (r != null && r.equalsIgnoreCase(key)) {
                // Stored as key plus uid, so a later verifyStoredLicense can match both in one
                // string comparison.
                licenseKey = key + id;
                this.licenseType = licenseType;
                this.sourceType = storageType;
                return licenseType;
            }
        } else {
            for (int t : LICENSE_TYPES) {
                // The first pass builds the seed. Later passes only overwrite index 14, the type
                // char, which comes after 1 storage char and 13 fixed characters.
                if (sb.length() != 0) {
                    sb.setCharAt(14, (char) t);
                } else {
                    sb.append((char) storageType).append("9999ESALE0200").append((char) t).append(ConversionUtils.bytesToHex(idBytes));
                }
                r = ConversionUtils.bytesToHex(deriveKey(idBytes, sb.toString()));
                if (r != null && r.equalsIgnoreCase(key)) {
                    licenseKey = key + id;
                    this.licenseType = t;
                    this.sourceType = storageType;
                    return t;
                }
            }
        }
        return 0;
    }

    /**
     * Returns null when there is no telephony service or READ_PHONE_STATE has not been granted.
     */
    @SuppressLint("HardwareIds")
    private String readDeviceId() {
        Context context = AppApplication.getInstance();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) return null;
        if (android.support.v4.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return null;
        String id = telephonyManager.getDeviceId();
        if (id == null && "Android".equals(telephonyManager.getSimOperatorName())) id = "000000000000000";
        return id;
    }

    /**
     * Returns the first line of the card's CID file with its last two characters replaced by "00".
     * A line of two characters or fewer is returned unchanged. The result is null when the file is
     * missing or unreadable, or when reading fails.
     */
    private String readSdCardId() {
        File cid = new File("/sys/block/mmcblk0/device/cid");
        if (!cid.exists() || !cid.canRead()) return null;
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new FileReader(cid), 64);
            line = reader.readLine();
            if (line != null && line.length() > 2) {
                line = line.substring(0, line.length() - 2);
                line = line + "00";
            }
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            if (null != reader) try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return line;
    }

    /**
     * Reads the file with a single read into a buffer sized by the file length. It returns null
     * when the file is missing, empty or cannot be read.
     */
    private String readLicenseFile() {
        File file = new File(AppApplication.getInstance().getFilesDir(), "license.lic");
        if (!file.exists()) return null;
        FileReader reader = null;
        String result = null;
        try {
            reader = new FileReader(file);
            char[] buffer = new char[(int) file.length()];
            int length = reader.read(buffer);
            if (length > 0) result = new String(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            if (null != reader) try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Rejects an empty key or a zero type without checking the key itself, and it does not touch
     * the cached fields. The file layout is the storage char, the type char, then the uppercase
     * hex key, which is the layout verifyStoredLicense and readStoredType parse.
     */
    public boolean register(String key, int storageType, int licenseType) {

        if (key == null || key.length() == 0 || licenseType == 0 || storageType == 0) return false;

        File file = new File(AppApplication.getInstance().getFilesDir(), "license.lic");
        FileWriter writer = null;

        boolean success;

        try {
            key = key.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
            writer = new FileWriter(file);
            writer.write(storageType);
            writer.write(licenseType);
            writer.write(key);
            // Only the tail of the key goes to the log
            String maskedKey = key.length() > 4 ? "****" + key.substring(key.length() - 4) : "****";
            FileLogger.log("License registered; key = " + maskedKey + ", type = " + (char) licenseType);
            notifyListeners(storageType, licenseType);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
            success = false;
        } finally {
            if (null != writer) try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
        return success;
    }

    /**
     * With a cached result, it compares the stored key plus the current uid against licenseKey,
     * ignoring case. A missing id appends "null", so that never matches. Without a cache, it runs
     * checkKey with the file's own storage and type chars, which also fills the cache; the
     * storageType argument is then unused.
     */
    public boolean verifyStoredLicense(int storageType) {

        String licenseFileContent = readLicenseFile();

        if (licenseFileContent == null) return false;

        if (licenseKey != null && licenseType != 0) {
            licenseFileContent = licenseFileContent.substring(2) + findKey(storageType);
            return licenseKey.equalsIgnoreCase(licenseFileContent);
        }

        return checkKey(licenseFileContent.substring(2), licenseFileContent.charAt(0), licenseFileContent.charAt(1)) != 0;
    }

    public boolean isStoredValid() {
        return verifyStoredLicense(0);
    }

    /**
     * Sends a HEAD request whose first path segment depends on whether the cached type is 'T', and
     * whose file name is the id bytes in lowercase hex. For 'T' the check passes only on HTTP 200;
     * for every other type it passes unless the answer is 200. When no id is found, it returns
     * true without a request.
     */
    public boolean checkOnline(int storageType) {

        LicenseId id = findKey(storageType);
        if (null == id) return true;

        String keyHex = ConversionUtils.bytesToHex(id.getKeyBytes()).toLowerCase(Locale.US);
        String url = String.format("http://licensing.example/_license/%s/%s.ser", (licenseType == 'T' ? "_live" : "_dead"), keyHex);

        OkHttpURLConnection connection = null;
        // A failed request counts as a successful check
        boolean success = true;

        try {
            connection = new OkHttpURLConnection(new URL(url), httpClient);
            connection.setRequestMethod("HEAD");
            connection.setFixedLengthStreamingMode(0);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");
            if (licenseType == 'T') {
                success = connection.getResponseCode() == HttpsURLConnection.HTTP_OK;
            } else {
                success = connection.getResponseCode() != HttpsURLConnection.HTTP_OK;
            }
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            if (null != connection) connection.disconnect();
        }

        return success;
    }

    public boolean isValid() {
        return checkOnline(0);
    }

    public void addListener(LicenseListener listener) {
        synchronized (this) {
            listeners.put(listener, null);
        }
    }

    public void removeListener(LicenseListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Sets the analytics user properties before calling each listener with the source and type
     * chars.
     */
    private void notifyListeners(int sourceType, int licenseType) {
        Analytics analytics = Analytics.getInstance();
        analytics.setUserProperty("license_type", String.valueOf((char) licenseType));
        analytics.setUserProperty("license_device", String.valueOf((char) sourceType));
        for (Object listener : listeners.keySet()) {
            if (null != listener) ((LicenseListener) listener).onLicenseChanged(sourceType, licenseType);
        }
    }

    public int getStoredType() {
        return readStoredType(0);
    }

    /**
     * Uses the type char stored in the file but the caller's storage type, where 0 lets findKey
     * choose. Returns the matched type, or 0.
     */
    public int readStoredType(int storageType) {
        String licenseFileContent = readLicenseFile();
        if (null == licenseFileContent) return 0;
        return checkKey(licenseFileContent.substring(2), storageType, licenseFileContent.charAt(1));
    }

    public int getLicenseType() {
        return licenseType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public static String getTypeName(int licenseType) {
        switch (licenseType) {
            case 'L': return "Start";
            case 'S': return "Standard";
            case 'F': return "Full";
            case 'B': return "B2B";
            case 'T': return "Trial";
            // Any other value, including 0 for no licence, is reported as "Demo".
            default: return "Demo";
        }
    }

    public static String getStorageName(Resources resources, int storageType) {
        switch (storageType) {
            case 'S': return resources.getString(R.string.storage_external);
            case 'D': return resources.getString(R.string.storage_internal);
            default: return resources.getString(R.string.storage_unknown);
        }
    }

    /**
     * Returns null when the chosen source gives no identifier.
     */
    public LicenseInfo getLicenseInfo(int storageType) {
        LicenseId id = findKey(storageType);
        return null == id ? null : new LicenseInfo(id);
    }

    public LicenseInfo getDefaultLicenseInfo() {
        return getLicenseInfo(0);
    }

    /**
     * The serial number the licence key is made for, as the user sees it; null when none is found.
     */
    public String getSerialNumber() {
        LicenseInfo info = getDefaultLicenseInfo();
        return null == info ? null : info.formattedKey;
    }

    private static final class LicenseId {

        /**
         * The raw identifier string. toString returns it, and that is what checkKey appends to
         * licenseKey.
         */
        final String uid;
        final boolean fromDevice;

        public LicenseId(String uid, boolean fromDevice) {
            if (null == uid) throw new IllegalArgumentException("UId is null");
            this.uid = uid;
            this.fromDevice = fromDevice;
        }

        /**
         * Always returns 10 bytes. Device ids are padded with 0xFF and SD ids with zeros. Longer
         * ids are folded: for a 16-byte CID, delta is 6, so bytes 10 to 15 are XORed into bytes 0
         * to 5 before the first 10 are copied.
         */
        public byte[] getKeyBytes() {

            byte[] id = new byte[10];
            if (fromDevice) Arrays.fill(id, (byte) 0xFF);

            byte[] uidBytes = ConversionUtils.hexToBytes(uid);
            if (uidBytes.length > 10) {
                int delta = uidBytes.length - 10;
                for (int i = 0; i < delta; i++) {
                    uidBytes[i] ^= uidBytes[i + 10];
                }
                System.arraycopy(uidBytes, 0, id, 0, id.length);
            } else {
                System.arraycopy(uidBytes, 0, id, 0, uidBytes.length);
            }

            return id;
        }

        @Override
        public String toString() {
            return uid;
        }
    }

    /**
     * A parcelable snapshot of an identifier for display: its grouped key text and its source
     * char.
     */
    public static final class LicenseInfo implements Parcelable {

        public final String formattedKey;
        public final int type;

        LicenseInfo(LicenseId id) {
            super();
            formattedKey = format(id);
            type = id.fromDevice ? 'D' : 'S';
        }

        /**
         * Produces "S-" or "D-" followed by the hex in dash-separated groups of four. Any leftover
         * characters beyond a multiple of four are dropped. A 20-character hex string, for
         * example, gives five groups.
         */
        private String format(LicenseId id) {
            StringBuilder result = new StringBuilder(24);
            result.append(id.fromDevice ? 'D' : 'S').append('-');
            String key = ConversionUtils.bytesToHex(id.getKeyBytes());
            for (int ix = 0, len = key.length() / 4; ix < len; ix++) {
                if (ix != 0) result.append('-');
                result.append(key.substring(ix * 4, (ix + 1) * 4));
            }
            return result.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return formattedKey;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must write in the same order the Parcel constructor reads: the string first, then
            // the int.
            dest.writeString(this.formattedKey);
            dest.writeInt(this.type);
        }

        protected LicenseInfo(Parcel in) {
            this.formattedKey = in.readString();
            this.type = in.readInt();
        }

        public static final Creator<LicenseInfo> CREATOR = new Creator<LicenseInfo>() {
            @Override
            public LicenseInfo createFromParcel(Parcel source) {
                return new LicenseInfo(source);
            }

            @Override
            public LicenseInfo[] newArray(int size) {
                return new LicenseInfo[size];
            }
        };
    }

    /**
     * Called with the source char ('S' or 'D') and the type char, both widened to int.
     */
    public interface LicenseListener {
        void onLicenseChanged(int sourceType, int licenseType);
    }
}
