package app.util;

import data.Document;
import data.DocumentType;

import java.util.ArrayList;

public final class PromotionFactory {

	/**
	 * The promotion list of a document without a counterparty: empty, and filled in place once
	 * promotions are found.
	 */
	public static ArrayList<Document> create() {
		return new ArrayList<Document>();
	}

	/**
	 * The document types a restricted licence opens from the settlement and warehouse lists:
	 * none, so those lists report the document as unsupported.
	 */
	public static ArrayList<DocumentType> getDocumentTypes() {
		return new ArrayList<DocumentType>();
	}
}
