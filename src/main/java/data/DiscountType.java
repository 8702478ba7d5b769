package data;

/**
 * A step of the discount sequence: the document discount (RK), the fixed price of the
 * merchandise (CT), or one rule table scope (BaseType) read as a price (C), a percent (R) or an
 * amount (U). The constant name is the scope followed by the sub type letter.
 */
public enum DiscountType {
	RK, CT,
	KTC, KTR, KTU, GKTC, GKTR, GKTU, KGTC, KGTR, KGTU, GKGTC, GKGTR, GKGTU,
	WKWTC, WKWTR, WKWTU, WKTC, WKTR, WKTU, KWTC, KWTR, KWTU,
	WGKWTC, WGKWTR, WGKWTU, WGKTC, WGKTR, WGKTU, GKWTC, GKWTR, GKWTU,
	WKWGTC, WKWGTR, WKWGTU, WKGTC, WKGTR, WKGTU, KWGTC, KWGTR, KWGTU,
	WGKWGTC, WGKWGTR, WGKWGTU, WGKGTC, WGKGTR, WGKGTU, GKWGTC, GKWGTR, GKWGTU;

	/**
	 * Scope of a discount rule: which client key (K client, GK client group, W any) meets which
	 * merchandise key (T merchandise, GT merchandise group, W any).
	 */
	public enum BaseType {
		KT, GKT, KGT, GKGT, WKWT, WKT, KWT, WGKWT, WGKT, GKWT, WKWGT, WKGT, KWGT, WGKWGT, WGKGT, GKWGT
	}

	/**
	 * C price, R percent, U amount.
	 */
	public enum SubType {
		C, R, U
	}

	public static DiscountType parse(String type, DiscountType fallback) {
		if (type == null) return fallback;
		for (DiscountType value : values()) {
			if (value.name().equalsIgnoreCase(type.trim()))
				return value;
		}
		return fallback;
	}

	/**
	 * @return the rule scope, or null for RK and CT
	 */
	public BaseType getBaseType() {
		if (this == RK || this == CT) return null;
		final String name = name();
		return BaseType.valueOf(name.substring(0, name.length() - 1));
	}

	/**
	 * @return the sub type, or null for RK and CT
	 */
	public SubType getSubType() {
		if (this == RK || this == CT) return null;
		final String name = name();
		return SubType.valueOf(name.substring(name.length() - 1));
	}
}
