package content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.scanner.ScannerBase;
import data.DiscountType;
import data.DocumentType;
import data.PaymentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Définit les paramètres du profil utilisateur.
 */
public final class ProfileSettings {
	/** Préférences de l'application. */
	private SharedPreferences prefs;
	/**
	 * Construit un objet et initialise de préférences.
	 *
	 * @param context contexte d'application.
	 */
	public ProfileSettings(Context context) {
		// MODE_MULTI_PROCESS makes the platform recheck the file on each getSharedPreferences
		// call, so values written by another process can be seen. This object keeps the instance
		// it got here.
		prefs = context.getSharedPreferences("profile", Context.MODE_MULTI_PROCESS);
	}
	/**
	 * Retourne le nom du champ fiscal du contrahent.
	 */
	public String getFiscalField() {
		return readString("fiscal-field", "id");
	}
	/**
	 * Retourne le rôle d'utilisateur pour modifier la table Zadania.
	 */
	public int getTaskEdit() {
		return readInt("task-edit", 1);
	}
	/**
	 * Retourne vrai si les coordonnées géographiques sont enregistrées sur le document.
	 */
	public boolean isGpsTagging() {
		return readBoolean("gps-tagging", false);
	}
	/**
	 * Retourne le type de contrôle du numéro d'identification du contrahent.
	 */
	public int getTaxNumberControl() {
		return readInt("tax-number-control", 0);
	}
	/**
	 * Retourne les types des documents sur lesquels l'application suggère les prix brutto.
	 */
	public ArrayList<DocumentType> getGrossTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		// A missing key gives the built-in default list. A stored empty string gives an empty
		// list, because its only token is skipped below.
		String s = readString("gross-types", null);
		if (s != null) {
			// Splits on commas and drops the whitespace around them, but not before the first name
			// or after the last. "PR , FK" gives "PR" and "FK", while " PR" keeps its leading
			// space.
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					// Names that parse maps to null are skipped. Duplicates are kept, in the order
					// given.
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DocumentType.PR, DocumentType.PO, DocumentType.WO, DocumentType.WPO);
		}
		return documentTypes;
	}
	/**
	 * Retourne les types des documents sur lesquels le numéro d'identification du contrahent est utilisé.
	 */
	public ArrayList<DocumentType> getTaxNumberTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		// Unlike the gross types, this has no default, so a missing key gives an empty list. It is
		// parsed like getGrossTypes.
		String s = readString("tax-number-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		}
		return documentTypes;
	}
	/**
	 * Retourne vrai si l'application suggère les prix historiques sur le document.
	 */
	public boolean isHistoricalPriceDefault() {
		return readBoolean("historical-price-default", false);
	}
	/**
	 * Retourne vrai si l'application vérifie la correction du numéro d'identification du contrahent.
	 */
	public boolean isTaxNumberVerification() {
		return readBoolean("tax-number-verification", true);
	}
	/**
	 * Retourne vrai si l'application essaie d'encaisser le document automatiquement après l'avoir valider.
	 */
	public boolean isInstantCashPayment() {
		return readBoolean("instant-cash-payment", false);
	}
	/**
	 * Retourne le type d'entité définissant la condition d'escompte.
	 */
	public int getTradeConditionsEntity() {
		return readInt("trade-conditions-entity", 0);
	}
	/**
	 * Retourne vrai si les quantités des articles peuvent être exprimées en nombre entier.
	 */
	public boolean isIntegerAmounts() {
		return readBoolean("integer-amounts", false);
	}
	/**
	 * Retourne vrai si les prix des articles peuvent être nuls.
	 */
	public boolean isZeroPrice() {
		return readBoolean("zero-price", false);
	}
	/**
	 * Retourne le numéro du prix affiché pour l'article.
	 */
	public int getItemDisplayPriceNumber() {
		// Integer.MIN_VALUE comes back when the key is absent, so callers can tell an unset key
		// from any stored price number, including 0 and negatives.
		return readInt("item-display-price-number", Integer.MIN_VALUE);
	}
	/**
	 * Retourne le nom du champ où la valeur est importée dans le commentaire de l'article.
	 */
	public String getItemCommentsField() {
		return readString("item-comments-field", null);
	}
	/**
	 * Retourne le type d'entité de contrôle de limite.
	 */
	public int getLimitControl() {
		return readInt("limit-control", 1);
	}
	/**
	 * Retourne vrai si le contrôle de marge est activé sur le document.
	 */
	public boolean isMarginControl() {
		return readBoolean("margin-control", false);
	}
	/**
	 * Retourne la marge.
	 */
	public int getMargin() {
		return readInt("margin", 0);
	}
	/**
	 * Retourne le remise maximum en pourcentage.
	 */
	public double getMaxDiscount() {
		// Stored as a float and widened, so a stored 0.1 reads back as 0.10000000149011612; exact
		// comparisons with decimal literals can miss. Unset gives 100.
		return readFloat("max-discount", 100f);
	}
	/**
	 * Retourne la limite maximum d'articles supportée par l'application.
	 */
	public int getMaxItems() {
		return readInt("max-items", 0);
	}
	/**
	 * Retourne la limite maximum supportée par l'application.
	 */
	public double getMaxLimit() {
		// Unset gives positive infinity, so any finite amount stays below the limit.
		return readFloat("max-limit", Float.POSITIVE_INFINITY);
	}
	/**
	 * Retourne le nombre de jours maximum entre la date de transfert de la limite et son expiration.
	 */
	public int getMaxLimitTerm() {
		// -1 when unset; the other max-day getters below use the same default.
		return readInt("max-limit-term", -1);
	}
	/**
	 * Retourne le nombre de jours maximum entre la date de paiement et l'émission du document.
	 */
	public int getMaxPaymentTerm() {
		return readInt("max-payment-term", -1);
	}
	/**
	 * Retourne le nombre de jours maximum qui sépare la date document d'un document Réception de la date d'aujourd'hui.
	 */
	public int getMaxReceiveDays() {
		return readInt("max-receive-days", -1);
	}
	/**
	 * Retourne le nombre de jours maximum qui sépare la date document d'un document Expédition de la date d'aujourd'hui.
	 */
	public int getMaxSendDays() {
		return readInt("max-send-days", -1);
	}
	/**
	 * Retourne le nombre d'encaissements maximum de l'application.
	 */
	public int getMaxSettlements() {
		return readInt("max-settlements", 1);
	}
	/**
	 * Retourne le nom du champ où la valeur est importée dans l'identifiant du marchandise.
	 */
	public String getMerchIdField() {
		return readString("merch-id-field", null);
	}
	/**
	 * Retourne le nom du champ où la valeur doit être imprimée en tant que message du marchandise.
	 */
	public String getMerchMessageField() {
		return readString("merch-message-field", null);
	}
	/**
	 * Retourne le nom du champ identifiant la photo du marchandise.
	 */
	public String getMerchPhotoField() {
		return readString("merch-photo-field", "id");
	}
	/**
	 * Retourne le mode d'impression des noms de marchandises sur le bon.
	 */
	public int getMerchandisePrintedNames() {
		return readInt("merchandise-printed-names", 1);
	}
	/**
	 * Retourne le type d'entité de contrôle de kilométrage.
	 */
	public int getMileageControl() {
		return readInt("mileage-control", 0);
	}
	/**
	 * Retourne la remise minimum en pourcentage.
	 */
	public double getMinDiscount() {
		// Unset gives negative infinity, so any finite discount stays above the minimum.
		return readFloat("min-discount", Float.NEGATIVE_INFINITY);
	}
	/**
	 * Retourne la marge minimum en pourcentage.
	 */
	public double getMinMargin() {
		// Negative infinity when unset, as for the minimum discount.
		return readFloat("min-margin", Float.NEGATIVE_INFINITY);
	}
	/**
	 * Retourne l'expression SQL pour la coloration des données.
	 *
	 * @param table nom de la table.
	 *
	 * @throws IllegalArgumentException table est nul.
	 */
	public String getRowColor(String table) {
		// Checked here because toLowerCase below would otherwise throw NullPointerException.
		if (table == null) {
			throw new IllegalArgumentException("Table is null");
		}
		// Locale.US keeps the key independent of the device locale. Under a Turkish locale "I"
		// would lowercase to a dotless i and miss the key.
		table = table.toLowerCase(Locale.US);
		// For example, "Towary" reads "color-column-towary". The default rule is built even when a
		// value is stored, and it is null for tables getColorRule does not know.
		return readString("color-column-" + table, getColorRule(table));
	}
	/**
	 * Retourne vrai si le contrôle du prix minimum du marchandise est activé sur le document.
	 */
	public boolean isMinPriceControl() {
		return readBoolean("min-price-control", false);
	}
	/**
	 * Retourne les types des documents sur lesquels le document est accordé aux conditions d'escompte.
	 */
	public ArrayList<DocumentType> getAgreementTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		// An absent key gives an empty list; parsing is as in getGrossTypes.
		String s = readString("agreement-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		}
		return documentTypes;
	}
	/**
	 * Retourne le rôle d'utilisateur pour modifier la table Modules.
	 */
	public int getModulesAccessType() {
		return readInt("modules-access-type", -1);
	}
	/**
	 * Retourne le type de blocage de la modification des quantités.
	 */
	public int getAmountEditLock() {
		return readInt("amount-edit-lock", 0);
	}
	/**
	 * Retourne vrai si les quantités négatives sont permises.
	 */
	public boolean isNegativeAmounts() {
		return readBoolean("negative-amounts", false);
	}
	/**
	 * Retourne vrai si l'écoute de format de code barres n'est pas restreint.
	 */
	public boolean isBarcodeMetaInclusive() {
		return readBoolean("barcode-meta-inclusive", false);
	}
	/**
	 * Retourne vrai si les quantités négatives sont permises sur les commandes.
	 */
	public boolean isOrderNegativeAmounts() {
		return readBoolean("order-negative-amounts", true);
	}
	/**
	 * Retourne les formats de code barres écouter par le lecteur optique.
	 */
	public Set<String> getBarcodeMetaPatterns() {
		// The set is returned as read. With the key absent this is ScannerBase.KNOWN_FORMATS
		// itself.
		return readStringSet("barcode-meta-patterns", ScannerBase.KNOWN_FORMATS);
	}
	/**
	 * Retourne vrai si les commandes réservent les marchandises.
	 */
	public boolean isOrderReservation() {
		return readBoolean("order-reservation", false);
	}
	/**
	 * Retourne le rôle d'utilisateur pour modifier la table Klienci.
	 */
	public int getClientAccessType() {
		return readInt("client-access-type", -1);
	}
	/**
	 * Retourne la réalisation des commandes par défaut.
	 */
	public int getOrderRealization() {
		return readInt("order-realization", 0);
	}
	/**
	 * Retourne le type d'entité de contrôle de crédit.
	 */
	public int getClientControl() {
		return readInt("client-control", 0);
	}
	/**
	 * Retourne le numéro du prix utilisé pour la réalisation des commandes.
	 */
	public int getOrderRealizationPrice() {
		// As with the display price, Integer.MIN_VALUE marks an unset key.
		return readInt("order-realization-price", Integer.MIN_VALUE);
	}
	/**
	 * Retourne vrai si l'ajout des nouveaux clients est permis.
	 */
	public boolean isClientCreation() {
		return readBoolean("client-creation", true);
	}
	/**
	 * Retourne vrai si la réservation des commandes peut être supprimée.
	 */
	public boolean isOrderReservationRemoval() {
		return readBoolean("order-reservation-removal", false);
	}
	/**
	 * Retourne le rôle d'utilisateur pour modifier les contrahents.
	 */
	public int getClientEdit() {
		return readInt("client-edit", 1);
	}
	/**
	 * Returns the SQL expression on klienci whose value is shown before a client's document.
	 */
	public String getClientInfoExpression() {
		return readString("client-info", null);
	}
	/**
	 * Retourne les types de paiement disponibles.
	 */
	public ArrayList<PaymentType> getPaymentTypes() {
		ArrayList<PaymentType> paymentTypes = new ArrayList<PaymentType>(6);
		// An absent key gives G, P and K. An empty stored string gives no payment types at all.
		String s = readString("payment-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					PaymentType paymentType = PaymentType.parse(type, null);
					if (paymentType != null)
						paymentTypes.add(paymentType);
				}
			}
		} else {
			Collections.addAll(paymentTypes, PaymentType.G, PaymentType.P, PaymentType.K);
		}
		return paymentTypes;
	}
	/**
	 * Retourne le nom du champ où la valeur est importée dans l'identifiant du contrahent.
	 */
	public String getClientIdField() {
		return readString("client-id-field", null);
	}
	/**
	 * Retourne vrai si les documents transmis restent dans la liste.
	 */
	public boolean isPreserveSent() {
		return readBoolean("preserve-sent", false);
	}
	/**
	 * Retourne le type de blocage du contrahent.
	 */
	public int getClientLockType() {
		return readInt("client-lock-type", 2);
	}
	/**
	 * Retourne vrai si les types de remise les plus proches du document sont appliquées en priorité.
	 */
	public boolean isPrioritizedDiscounts() {
		return readBoolean("prioritized-discounts", false);
	}
	/**
	 * Retourne le nom du champ où la valeur doit être imprimée en tant que message du contrahent.
	 */
	public String getClientMessageField() {
		return readString("client-message-field", null);
	}
	/**
	 * Retourne les types des documents promotionnels.
	 */
	public ArrayList<DocumentType> getPromotionalTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		// An absent key gives an empty list.
		String s = readString("promotional-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		}
		return documentTypes;
	}
	/**
	 * Retourne le mode d'impression des noms des contrahents sur le bon.
	 */
	public int getClientPrintedNames() {
		return readInt("client-printed-names", 0);
	}
	/**
	 * Retourne vrai si le contrôle du prix est activé sur le document.
	 */
	public boolean isPriceControl() {
		return readBoolean("price-control", false);
	}
	/**
	 * Retourne vrai si les quantités négatives sont permises sur les dépôts.
	 */
	public boolean isDepositNegativeAmounts() {
		return readBoolean("deposit-negative-amounts", false);
	}
	/**
	 * Retourne vrai si les quantités sont réservées.
	 */
	public boolean isAmountReservation() {
		return readBoolean("amount-reservation", true);
	}
	/**
	 * Retourne vrai si les dépôts sont réservés.
	 */
	public boolean isDepositReservation() {
		return readBoolean("deposit-reservation", true);
	}
	/**
	 * Retourne vrai si la vente rapide est activée.
	 */
	public boolean isQuickSale() {
		return readBoolean("quick-sale", true);
	}
	/**
	 * Retourne vrai si le contrôle de la remise maximum est activé sur le document.
	 */
	public boolean isDiscountControl() {
		return readBoolean("discount-control", false);
	}
	/**
	 * Retourne vrai si les remises réelles sont utilisées.
	 */
	public boolean isRealDiscounts() {
		return readBoolean("real-discounts", false);
	}
	/**
	 * Retourne l'ordre de l'application des remises.
	 */
	public ArrayList<DiscountType> getDiscountSequence() {
		// Entries keep their stored order and duplicates are not removed, so the list order is the
		// order returned to callers. An absent key gives every DiscountType in declaration order.
		ArrayList<DiscountType> documentTypes = new ArrayList<DiscountType>(50);
		String s = readString("discount-sequence", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DiscountType documentType = DiscountType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DiscountType.values());
		}
		return documentTypes;
	}
	/**
	 * Retourne les types des documents pris en compte dans la réalisation.
	 */
	public ArrayList<DocumentType> getRealizationTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(3);
		String s = readString("realization-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DocumentType.FK, DocumentType.PR, DocumentType.DD);
		}
		return documentTypes;
	}
	/**
	 * Retourne vrai si les prix historiques peuvent être remisés.
	 */
	public boolean isDiscountableHistory() {
		return readBoolean("discountable-history", false);
	}
	/**
	 * Retourne les types des documents qui peuvent être supprimés de la liste.
	 */
	public ArrayList<DocumentType> getRemovableTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(20);
		// An absent key allows every DocumentType. An empty stored string allows none.
		String s = readString("removable-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DocumentType.values());
		}
		return documentTypes;
	}
	/**
	 * Retourne vrai si les marchandises promotionnelles peuvent être remisées.
	 */
	public boolean isDiscountablePromotional() {
		return readBoolean("discountable-promotional", true);
	}
	/**
	 * Retourne vrai si le regroupement des contrahents est obligatoire.
	 */
	public boolean isRequireClientGroup() {
		return readBoolean("require-client-group", false);
	}
	/**
	 * Retourne les types des documents qui peuvent être affichés dans la liste.
	 */
	public ArrayList<DocumentType> getDocumentTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(20);
		// An absent key gives every DocumentType. An empty stored string gives none.
		String s = readString("document-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DocumentType.values());
		}
		return documentTypes;
	}
	/**
	 * Retourne vrai si la trace du contrahent est obligatoire.
	 */
	public boolean isRequireClientTrace() {
		return readBoolean("require-client-trace", false);
	}
	/**
	 * Retourne les types des documents qui peuvent être modifiés dans la liste.
	 */
	public ArrayList<DocumentType> getEditableTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(20);
		// An absent key gives every DocumentType. An empty stored string gives none.
		String s = readString("editable-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DocumentType.values());
		}
		return documentTypes;
	}
	/**
	 * Retourne les types des documents de service.
	 */
	public ArrayList<DocumentType> getServiceTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		String s = readString("service-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DocumentType.ZA, DocumentType.FK, DocumentType.PR, DocumentType.DD, DocumentType.DZ, DocumentType.DDZ);
		}
		return documentTypes;
	}
	/**
	 * Retourne vrai si le champ Numéro du document peut être modifié.
	 */
	public boolean isEditableId() {
		return readBoolean("editable-id", false);
	}
	/**
	 * Retourne vrai si les comptes du payeur sont affichés.
	 */
	public boolean isShowPayerAccounts() {
		return readBoolean("show-payer-accounts", false);
	}
	/**
	 * Retourne vrai si le champ Numéro de tâche peut être modifié.
	 */
	public boolean isEditableTaskId() {
		return readBoolean("editable-task-id", false);
	}
	/**
	 * Retourne vrai si l'historique du payeur est affiché.
	 */
	public boolean isShowPayerHistory() {
		return readBoolean("show-payer-history", false);
	}
	/**
	 * Retourne les types des documents qui sont affichés en tant qu'opérations dans la liste.
	 */
	public ArrayList<DocumentType> getFeatureTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		// An absent key gives an empty list.
		String s = readString("feature-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		}
		return documentTypes;
	}
	/**
	 * Retourne vrai si les promotions sont affichées.
	 */
	public boolean isShowPromotional() {
		return readBoolean("show-promotional", false);
	}
	/**
	 * Retourne vrai si le contrôle fiscal est activé.
	 */
	public boolean isFiscalControl() {
		return readBoolean("fiscal-control", false);
	}
	/**
	 * Retourne les types des documents qui peuvent être mis en attente.
	 */
	public ArrayList<DocumentType> getSuspendedTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		// An absent key gives an empty list.
		String s = readString("suspended-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					if (documentType != null)
						documentTypes.add(documentType);
				}
			}
		}
		return documentTypes;
	}
	/**
	 * Retourne les types des documents qui peuvent être imprimés fiscalement.
	 */
	public ArrayList<DocumentType> getFiscalTypes() {
		ArrayList<DocumentType> documentTypes = new ArrayList<DocumentType>(6);
		String s = readString("fiscal-types", null);
		if (s != null) {
			for (String type : s.split("\\s*[,]\\s*")) {
				if (TextUtils.isEmpty(type) == false) {
					DocumentType documentType = DocumentType.parse(type, null);
					// Stored types must also be fiscally printable. The default PR below is added
					// without that check.
					if (documentType != null && documentType.isFiscalPrintable())
						documentTypes.add(documentType);
				}
			}
		} else {
			Collections.addAll(documentTypes, DocumentType.PR);
		}
		return documentTypes;
	}
	/**
	 * Retourne vrai si l'ajout des nouvelles tâches est permis.
	 */
	public boolean isTaskCreation() {
		return readBoolean("task-creation", false);
	}
	/**
	 * Retourne le rôle d'utilisateur.
	 */
	public int getAccessType() {
		return readInt("access-type", -1);
	}
	/**
	 * Retourne le numéro minimum pour le type de document spécifié.
	 *
	 * @param type le type de document.
	 */
	public int getMinNumber(DocumentType type) {
		// A null type throws NullPointerException in the switch. KPS shares its key with KP, and
		// KWS with KW. Every other type always gives 1.
		switch (type) {
		case KPS:
		case KP:
			return readInt("min-cash-in-number", 1);
		case KWS:
		case KW:
			return readInt("min-cash-out-number", 1);
		case DD:
			return readInt("min-delivery-note-number", 1);
		case DZ:
			return readInt("min-return-note-number", 1);
		}
		return 1;
	}
	/**
	 * Retourne l'expression SQL pour la coloration par défaut des données de la table.
	 *
	 * @param table nom de la table.
	 *
	 * @throws IllegalArgumentException table est nul.
	 */
	public String getColorRule(String table) {
		// Checked because a switch on a null String throws NullPointerException.
		if (table == null) {
			throw new IllegalArgumentException("Table is null");
		}
		// The first matching WHEN wins, so the order sets priority. A blocked item shows red even
		// when its stock is zero or it is on promotion.
		switch (table.toLowerCase(Locale.US)) {
		case "towary":
			return "CASE WHEN blokada THEN '#CC0000' WHEN stan <= 0 THEN '#808080' WHEN promocja THEN '#669900' ELSE NULL END";
		case "klienci":
			// A debt limit of 0 or less skips the debt branch, so such clients never get its
			// color.
			return "CASE WHEN blokada THEN '#CC0000' WHEN limitdlugu > 0 AND dlug >= limitdlugu THEN '#FF8800' WHEN nowy THEN '#0099CC' ELSE NULL END";
		case "zadania":
			return "CASE WHEN nowe THEN '#0099CC' ELSE NULL END";
		case "plan":
			return "CASE WHEN status IN (1, 2) THEN '#808080' ELSE NULL END";
		case "dokumenty":
			return "CASE WHEN flagi & 9 THEN '#808080' WHEN date(utworzony) < CURRENT_DATE THEN '#FF8800' ELSE NULL END";
		case "rozrachunki":
			return "CASE WHEN dozaplaty == 0 THEN '#808080' WHEN dnipoterminie > 0 THEN '#CC0000' WHEN nowy THEN '#0099CC' ELSE NULL END";
		case "magazyny":
			return "CASE WHEN blokada THEN '#CC0000' ELSE NULL END";
		}
		return null;
	}
	/**
	 * Retourne la valeur de la clé «nom».
	 *
	 * @param name nom de la clé.
	 * @param defValue valeur à retourner si cette clé n'existe pas.
	 */
	private String readString(String name, String defValue) {
		// Every read helper catches any exception, logs it and returns the default. A
		// ClassCastException, for instance when the key holds another type, therefore never
		// reaches the caller.
		try { return prefs.getString(name, defValue); }
		catch (Exception e) { e.printStackTrace(); }
		return defValue;
	}
	/**
	 * Retourne la valeur de la clé «nom».
	 *
	 * @param name nom de la clé.
	 * @param defValue valeur à retourner si cette clé n'existe pas.
	 */
	private Set<String> readStringSet(String name, Set<String> defValue) {
		try { return prefs.getStringSet(name, defValue); }
		catch (Exception e) { e.printStackTrace(); }
		return defValue;
	}
	/**
	 * Retourne la valeur de la clé «nom».
	 *
	 * @param name nom de la clé.
	 * @param defValue valeur à retourner si cette clé n'existe pas.
	 */
	private int readInt(String name, int defValue) {
		try { return prefs.getInt(name, defValue); }
		catch (Exception e) { e.printStackTrace(); }
		return defValue;
	}
	/**
	 * Retourne la valeur de la clé «nom».
	 *
	 * @param name nom de la clé.
	 * @param defValue valeur à retourner si cette clé n'existe pas.
	 */
	private float readFloat(String name, float defValue) {
		try { return prefs.getFloat(name, defValue); }
		catch (Exception e) { e.printStackTrace(); }
		return defValue;
	}
	/**
	 * Retourne la valeur de la clé «nom».
	 *
	 * @param name nom de la clé.
	 * @param defValue valeur à retourner si cette clé n'existe pas.
	 */
	private boolean readBoolean(String name, boolean defValue) {
		try { return prefs.getBoolean(name, defValue); }
		catch (Exception e) { e.printStackTrace(); }
		return defValue;
	}
}
