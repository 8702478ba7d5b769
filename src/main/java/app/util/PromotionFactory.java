package app.util;

import data.Document;

import java.util.ArrayList;

public final class PromotionFactory {

	/**
	 * The promotion list of a document without a counterparty: empty, and filled in place once
	 * promotions are found.
	 */
	public static ArrayList<Document> create() {
		return new ArrayList<Document>();
	}
}
