/*
 * Shows a dialog where the user picks a realization document type and a price level for one stored
 * document, with an optional document-removal checkbox. onCreate loads the price levels from the
 * database. It also loads the realization types, filtered by the profile's document types and the
 * license type, and onCreateView builds the spinners over these two lists, so onCreate must run
 * first. On first creation, loadDocument preselects values from the stored document. The document
 * id survives recreation through the saved state. The caller reads the choices through the
 * getters, which return sentinels once the view is gone.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.mayer.esale2.R;

import app.adapter.CurrencyItemAdapter;
import app.adapter.StyledTextAdapter;
import app.util.LicenseManager;
import content.ProfileSettings;
import data.AppDatabase;
import data.ChoiceItem;
import data.Document2;
import data.DocumentType;

import java.util.ArrayList;
import java.util.Collections;

public final class RealizationDialog extends BaseDialogFragment implements View.OnClickListener {

	private final static String STATE_DOCUMENT_ID = "esale:documentId";

	private Spinner realizationSpinner;
	private Spinner priceSpinner;
	private CheckBox removalCheckBox;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Both lists are filled in onCreate and used as spinner data in onCreateView, so spinner
	 * positions index straight into them.
	 */
	private ArrayList<ChoiceItem> priceItems;
	private ArrayList<DocumentType> realizationTypes;
	private AppDatabase documentRepository;
	private ProfileSettings settings;
	private long documentId;
	private DialogListener listener;

	@Override
	public void onDestroy() {

		super.onDestroy();
		documentRepository = null;
		listener = null;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		okButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);

		realizationSpinner = null;
		priceSpinner = null;
		removalCheckBox = null;
		okButton = null;
		cancelButton = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View dialog = inflater.inflate(R.layout.dialog_realization, container, false);

		realizationSpinner = dialog.findViewById(R.id.cmbRealizationType);
		priceSpinner = dialog.findViewById(R.id.cmbPriceNumber);
		removalCheckBox = dialog.findViewById(R.id.chkDocumentRemoval);
		okButton = dialog.findViewById(R.id.button1);
		cancelButton = dialog.findViewById(R.id.button2);

		// Access flags are bit-tested: bit value 8 enables the realization type spinner and bit
		// value 1 enables the price spinner, so access 9 enables both and access 8 enables only
		// the type.
		int access = settings.getAccessType();
		StyledTextAdapter realizationAdapter = new StyledTextAdapter(R.layout.spinner_item, realizationTypes);
		realizationAdapter.setDropDownResource(R.layout.spinner_dropdown_item);
		CurrencyItemAdapter priceAdapter = new CurrencyItemAdapter(R.layout.spinner_item, priceItems);
		priceAdapter.setDropDownResource(R.layout.spinner_dropdown_item);

		realizationSpinner.setAdapter(realizationAdapter);
		realizationSpinner.setEnabled((access & 8) == 8);
		priceSpinner.setAdapter(priceAdapter);
		priceSpinner.setEnabled((access & 1) == 1);

		// Removal is offered only when the profile lists ZA among its removable types.
		if (!settings.getRemovableTypes().contains(DocumentType.ZA)) {
			removalCheckBox.setEnabled(false);
		}

		// Defaults are applied only on fresh creation, so the document's values do not overwrite
		// selections restored after recreation.
		if (savedInstanceState == null) {
			if (removalCheckBox.isEnabled()) {
				removalCheckBox.setChecked(settings.isOrderReservationRemoval());
			}
			// If loadDocument was called before the view existed, it only stored the id. Calling
			// it again here applies the selections now that the spinners exist.
			loadDocument(documentId);
		}

		// With no realization types or no price levels there is nothing valid to confirm, so OK
		// stays disabled.
		if (realizationTypes.isEmpty() || priceItems.isEmpty()) {
			okButton.setEnabled(false);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		documentRepository = AppDatabase.getInstance();
		documentRepository.openDefault(getContext());
		settings = new ProfileSettings(getContext());

		priceItems = documentRepository.getPriceLevels();
		realizationTypes = settings.getRealizationTypes();
		// Only realization types that are also enabled document types are kept, in their original
		// order.
		realizationTypes.retainAll(settings.getDocumentTypes());

		int licenseType = LicenseManager.getInstance().getLicenseType();

		// These license types only allow realization as ZA
		if (licenseType == 76 || licenseType == 83 || licenseType == 66) {
			realizationTypes.retainAll(Collections.singletonList(DocumentType.ZA));
		}

		// The id is restored before super.onCreate, and all fields are ready before the view is
		// built.
		if (savedInstanceState != null) {
			documentId = savedInstanceState.getLong(STATE_DOCUMENT_ID);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putLong(STATE_DOCUMENT_ID, documentId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}

		return dialog;
	}

	/**
	 * Returns false once the view has been destroyed.
	 */
	public boolean isRemovalChecked() {

		return removalCheckBox != null && removalCheckBox.isChecked();
	}

	@Override
	public void onClick(View v) {

		// Without a listener, clicks do nothing and the dialog stays open.
		if (listener == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.button1:
				listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
				break;
			case R.id.button2:
				listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
				break;
		}
	}

	public long getDocumentId() {

		return documentId;
	}

	/**
	 * Integer.MIN_VALUE marks "no view or no selection" so it cannot be mistaken for a real price
	 * id.
	 */
	public int getSelectedPriceNumber() {

		if (priceSpinner == null) {
			return Integer.MIN_VALUE;
		}

		ChoiceItem priceItem = (ChoiceItem) priceSpinner.getSelectedItem();
		return priceItem != null ? priceItem.id : Integer.MIN_VALUE;
	}

	public DocumentType getSelectedRealizationType() {

		if (realizationSpinner == null) {
			return null;
		}

		return (DocumentType) realizationSpinner.getSelectedItem();
	}

	/**
	 * Safe to call before the view exists: it then only records the id for onCreateView to
	 * reapply.
	 */
	public void loadDocument(long documentId) {

		this.documentId = documentId;

		if (realizationSpinner == null || priceSpinner == null) {
			return;
		}

		Document2 document = documentRepository.findDocument(documentId);
		if (document == null) {
			return;
		}

		realizationSpinner.setSelection(realizationTypes.indexOf(document.realizationType));

		// A profile price setting in -5..9 overrides the document's price. Any other value falls
		// back to document.priceNumber; for example, a setting of 10 uses the document's own price
		// number.
		int priceNumber = settings.getOrderRealizationPrice();
		if (priceNumber < -5 || priceNumber > 9) {
			priceNumber = document.priceNumber;
		}

		// Positions differ from price ids, so the matching id is found by a linear scan. If no
		// item matches, the current selection is left as is.
		for (int i = 0, count = priceItems.size(); i < count; i++) {
			ChoiceItem priceItem = priceItems.get(i);

			if (priceItem.id == priceNumber) {
				priceSpinner.setSelection(i);
				break;
			}
		}
	}

	public void setListener(DialogListener listener) {

		this.listener = listener;
	}
}
