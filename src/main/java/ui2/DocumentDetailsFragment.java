package ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.DateFormats;

import com.mayer.esale2.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one document as cards: client, creation date and extra info, with the document number and
 * id in the header. Content comes from the "esale:ID" argument.
 */
public final class DocumentDetailsFragment extends CardFragment
{
	private data.Document2 document;
	private Locale locale;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without this argument the document stays null, and createCards and createHeaderView then
		// return null.
		if (args != null && args.containsKey("esale:ID")) {
			long id = args.getLong("esale:ID");
			this.document = database.getDocument(id);
			this.locale = new content.SettingsStore(getContext()).getLocale();
		}
	}

	protected CardSection createCard(int cardType)
	{
		CardSection card = new CardSection(clickListener);
		switch (cardType) {
			case 1: {
				data.Notification cp = database.getNotification(document.payerId);
				// When no counterparty matches payerId, the card is returned with no title and no
				// items.
				if (cp != null) {
					card.setTitle(getString(R.string.entity_client));
					card.addItem(getString(R.string.column_klienci_nazwa1), cp.text);
					card.addItem(getString(R.string.column_klienci_nazwa2), cp.detail);
					card.addItem(getString(R.string.column_klienci_skrot), cp.title);
					card.addItem(getString(R.string.column_klienci_id), cp.key);
				}
				break;
			}
			case 2: {
				DateFormat dateFormat = DateFormat.getDateTimeInstance(
						DateFormat.LONG, DateFormat.SHORT, locale
				);
				// The creation time is read from salesCode, which may hold a full timestamp or
				// only a date. It is shown as a long date with a short time in the locale from
				// settings.
				String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
				Date date = DateFormats.parseDate(document.visitCode, formats);
				card.addItem(getString(R.string.column_dokumenty_utworzony), dateFormat.format(date));
				break;
			}
			case 3: {
				card.setTitle(getString(R.string.details_extra_info));
				card.addItem(getString(R.string.column_historia_dokumenty_uwagi), document.comment);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown card type: " + cardType);
			}
		}
		return card;
	}

	@Override
	public ArrayList<CardSection> createCards()
	{
		if (document == null)
			return null;
		ArrayList<CardSection> cards = new ArrayList<>(2);
		// Cards are always built in the order 1, 2, 3. Any other type makes createCard throw.
		cards.add(createCard(1));
		cards.add(createCard(2));
		cards.add(createCard(3));
		return cards;
	}

	@Override
	public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (document == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.header_document, container, false);
		TextView captionView = (TextView) view.findViewById(R.id.text1);
		TextView valueView = (TextView) view.findViewById(R.id.text3);
		captionView.setText(document.number);
		valueView.setText(document.id);
		return view;
	}

	@Override
	public void onCardItemClick(View view, CardItem item, boolean longClick)
	{
	}
}
