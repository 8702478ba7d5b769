/*
 * Shows detail cards for one Contractor, which onCreate loads from the repository by the
 * "esale:ID" argument. The screen has a header with the title, text and detail, then three card
 * sections built by number. While entity is null, createCards and createHeaderView return null.
 * Clicking the address item opens a map intent for the entity's address; the click's command flag
 * chooses between showing the place and navigating to it.
 */
package ui2;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Locale;

import content.IntentFactory;
import data.Contractor;

public final class EntityDetailFragment extends CardFragment
{
	private Contractor entity;

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		Bundle args = getArguments();
		if (args != null && args.containsKey("esale:ID"))
		{
			long id = args.getLong("esale:ID");
			entity = repository.findWarehouse(id);
		}
	}

	protected CardSection buildCard(int number)
	{
		CardSection section = new CardSection(clickListener);

		switch (number)
		{
			case 1:
				section.addItem(getString(R.string.column_magazyny_id), entity.key);
				break;

			case 2:
				// A missing or incomplete address becomes null, which also drops the directions
				// icon from the item below.
				String address = (entity.address != null && entity.address.isComplete() ?
						entity.address.toString() : null);
				section.setTitle(getString(R.string.details_contact));
				section.addItem(R.id.card_item_address, 0, getString(R.string.column_magazyny_adres), address,
						R.drawable.ic_place, address != null ? R.drawable.ic_directions : 0);
				break;

			case 3:
				section.setTitle(getString(R.string.details_status));
				section.addItem(getString(R.string.column_magazyny_blokada), getString(entity.checked ?
						R.string.button_yes : R.string.button_no));
				break;

			default:
				// Only 1 to 3 are valid, and createCards asks for exactly these.
				throw new IllegalArgumentException("Unknown card type: " + number);
		}

		return section;
	}

	@Override
	public ArrayList<CardSection> createCards()
	{
		if (entity == null) return null;

		ArrayList<CardSection> sections = new ArrayList<>(3);
		sections.add(buildCard(1));
		sections.add(buildCard(2));
		sections.add(buildCard(3));
		return sections;
	}

	@Override
	public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle state)
	{
		if (entity == null)
			return null;
		View header = inflater.inflate(R.layout.header_entity, container, false);
		TextView textView1 = (TextView) header.findViewById(R.id.text1);
		TextView textView2 = (TextView) header.findViewById(R.id.text2);

		String text = entity.text;
		String detail = entity.detail;
		// Joins the two parts with one space, so text "A" and detail "B" give "A B"; a null text
		// leaves just "B".
		if (detail != null)
		{
			if (text != null)
				text += " " + entity.detail;
			else
				text = detail;
		}

		textView1.setText(entity.title);
		textView2.setText(text);
		return header;
	}

	private void openAddress(boolean navigate)
	{
		if (!isAdded()) return;
		if (entity.address == null || !entity.address.isComplete())
			return;

		// A complete address must yield at least two entries, because the first two are read
		// without a size check.
		ArrayList<String> lines = entity.address.getLines();

		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, lines.get(0));
		address.setAddressLine(1, lines.get(1));

		Intent intent = IntentFactory.createMapIntent(address, navigate);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// The intent starts only when some installed activity can handle it, so a device without a
		// map app does nothing.
		if (IntentFactory.canResolveIntent(getContext(), intent))
			startActivity(intent);
	}

	@Override
	public void onCardItemClick(View view, CardItem item, boolean command)
	{
		switch (item.getId())
		{
			case R.id.card_item_address:
				openAddress(command);
				break;
		}
	}
}
