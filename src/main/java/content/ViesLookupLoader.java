package content;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import data.PhoneNumber;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks a tax number up in the EU VIES service (its REST check, GET ms/COUNTRY/vat/NUMBER under
 * the server from SettingsStore.getViesServer). Delivers null when the service cannot be asked.
 */
public final class ViesLookupLoader extends ContentLoader<ViesLookupLoader.ViesResult> {

	private final PhoneNumber taxNumber;

	public ViesLookupLoader(Context context, PhoneNumber taxNumber) {
		super(context);
		this.taxNumber = taxNumber;
	}

	@Override
	public ViesResult loadInBackground() {
		if (taxNumber == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			final URL url = new URL(new SettingsStore(getContext()).getViesServer()
					+ "/ms/" + taxNumber.countryCode + "/vat/" + taxNumber.number);
			connection = (HttpURLConnection) url.openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				final JsonObject json = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
				return new ViesResult(
						json.has("isValid") && json.get("isValid").getAsBoolean(),
						json.has("name") && !json.get("name").isJsonNull() ? json.get("name").getAsString() : null,
						json.has("address") && !json.get("address").isJsonNull() ? json.get("address").getAsString() : null);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Answer of the service: whether the number is registered, the trader's name (one line per
	 * name) and address text.
	 */
	public static final class ViesResult implements Parcelable {

		public static final Creator<ViesResult> CREATOR = new Creator<ViesResult>() {
			@Override
			public ViesResult createFromParcel(Parcel in) {
				return new ViesResult(in.readInt() != 0, in.readString(), in.readString());
			}

			@Override
			public ViesResult[] newArray(int size) {
				return new ViesResult[size];
			}
		};

		// Street with the house number last, then the postal code and the town.
		private static final Pattern STREET = Pattern.compile("^(.+?)\\s+(\\S+)$");
		private static final Pattern TOWN = Pattern.compile("^(\\S+)\\s+(.+)$");

		private final boolean valid;
		private final String name;
		private final String address;

		ViesResult(boolean valid, String name, String address) {
			this.valid = valid;
			this.name = name;
			this.address = address;
		}

		public boolean isValid() {
			return valid;
		}

		public String getName() {
			return name;
		}

		public String[] getNames() {
			return (name != null ? name.trim().split("\\s*\\n\\s*") : null);
		}

		public String getAddressText() {
			return address;
		}

		/**
		 * The address split into street, number, postal code and town, or null when the text
		 * is not two such lines.
		 */
		public Address getAddress() {
			if (address == null) {
				return null;
			}
			final String[] lines = address.trim().split("\\s*\\n\\s*");
			if (lines.length != 2) {
				return null;
			}
			final Matcher street = STREET.matcher(lines[0]);
			final Matcher town = TOWN.matcher(lines[1]);
			if (!street.matches() || !town.matches()) {
				return null;
			}
			final Address result = new Address(Locale.getDefault());
			result.setThoroughfare(street.group(1));
			result.setSubThoroughfare(street.group(2));
			result.setPostalCode(town.group(1));
			result.setLocality(town.group(2));
			return result;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(valid ? 1 : 0);
			dest.writeString(name);
			dest.writeString(address);
		}
	}
}
