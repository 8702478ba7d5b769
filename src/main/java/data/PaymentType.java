package data;

import android.content.res.Resources;

import com.mayer.esale2.R;

/**
 * Payment type of a document or a client, stored by its letter in typplat.
 */
public enum PaymentType {
	/** Cash. */
	G,
	/** Bank transfer. */
	P,
	/** Card. */
	K,
	/** Voucher. */
	B,
	/** Cash on delivery. */
	Z;

	public static PaymentType parse(String type, PaymentType fallback) {
		if (type == null) return fallback;
		for (PaymentType value : values()) {
			if (value.name().equalsIgnoreCase(type.trim()))
				return value;
		}
		return fallback;
	}

	public String getName(Resources resources) {
		switch (this) {
			case G:
				return resources.getString(R.string.payment_type_cash);
			case P:
				return resources.getString(R.string.payment_type_transfer);
			case K:
				return resources.getString(R.string.payment_type_card);
			case B:
				return resources.getString(R.string.payment_type_voucher);
			default:
				return resources.getString(R.string.payment_type_cash_on_delivery);
		}
	}
}
