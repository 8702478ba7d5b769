/*
 * Shows a read-only card page for one agenda entry given by the "esale:ID" argument, together with
 * the linked record and, when present, its client. onCreate loads both records from the
 * repository. createCards then builds up to four sections, and createHeaderView adds the
 * description header; both return null until the data has loaded. Numeric action, contact and
 * status codes are turned into localized labels by the small title helpers.
 */
package ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.ConversionUtils;
import com.mayer.esale2.R;
import content.SettingsStore;
import data.CalendarEvent;
import data.DocumentType;
import data.Notification;
import data.Task;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class TaskDetailFragment extends CardFragment
{
    /**
     * Record found through appointment.title; the card and header code reads its action,
     * parameters, client and description fields.
     */
    private CalendarEvent task;

    /**
     * Agenda entry loaded from the argument id; provides notes, dates and status.
     */
    private Task appointment;

    /**
     * Locale from settings used for date formatting. It is set only in the same branch that loads
     * appointment, so it is always set when card 3 is built.
     */
    private Locale locale;

    /**
     * Maps an action code to a label. For code 1, parameters is parsed as a document type and its
     * prefix is appended, or the label stands alone if parsing yields null. For code 4, parameters
     * is parsed as an int contact code; text that fails to parse defaults to 0 and shows the
     * meeting label, while "2" shows email. Unknown codes fall back to the custom label.
     */
    private String actionTitle(int action, String parameters)
    {
        switch (action) {
            case 1:
                DocumentType type = DocumentType.parse(parameters, null);
                String title = getString(R.string.task_action_new_document);
                return type != null ? title + " - " + type.getPrefix(getResources()) : title;
            case 2:
                return getString(R.string.task_action_new_client);
            case 3:
                return getString(R.string.task_action_photo);
            case 4:
                int contactAction = ConversionUtils.parseIntOrDefault(parameters, 0);
                String contact = contactTitle(contactAction);

                title = getString(R.string.task_action_contact);
                return contact != null ? title + " - " + contact : title;

            default:
                return getString(R.string.task_action_custom);
        }
    }

    /**
     * Returns null for codes outside 0 to 3, so the caller shows the plain contact label.
     */
    private String contactTitle(int action)
    {
        switch (action) {
            case 0:
                return getString(R.string.task_contact_meeting);
            case 1:
                return getString(R.string.task_contact_phone);
            case 2:
                return getString(R.string.task_contact_email);
            case 3:
                return getString(R.string.task_contact_sms);
            default:
                return null;
        }
    }

    /**
     * Only -1, 1 and 2 have labels; any other status, such as 0, yields null for the status row.
     */
    private String statusTitle(int status)
    {
        switch (status) {
            case -1:
                return getString(R.string.task_status_unclaimed);
            case 2:
                return getString(R.string.task_status_sent);
            case 1:
                return getString(R.string.task_status_finished);
            default:
                return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("esale:ID")) {
            // Keys with no matching record leave appointment null, and no cards are built.
            long id = arguments.getLong("esale:ID", -1L);
            appointment = repository.findAgendaEntry(id);
            locale = new SettingsStore(getContext()).getLocale();

            // The linked record is looked up only when the entry and its title exist; otherwise
            // task stays null and the page stays empty.
            if (appointment != null && appointment.title != null) {
                task = repository.findTaskById(appointment.title);
            }
        }
    }

    /**
     * Builds one section by number; callers must only ask for types 1 to 4, after both records
     * have loaded.
     */
    protected CardSection createCard(int viewType)
    {
        CardSection card = new CardSection(clickListener);

        switch (viewType) {
            case 1:
                card.addItem(getString(R.string.column_zadania_id), task.clientId);
                card.addItem(getString(R.string.column_zadania_czynnosc), actionTitle(task.action, task.parameters));
                card.addItem(getString(R.string.column_zadania_opis), task.category);
                card.addItem(getString(R.string.column_plan_uwagi), appointment.notes);
                break;
            case 2:
                // Looked up by task.name, which createCards checks for null first. If no client is
                // found, the card stays empty and untitled.
                Notification client = repository.findClientById(task.name);
                if (client != null) {
                    card.setTitle(getString(R.string.entity_client));
                    card.addItem(getString(R.string.column_klienci_nazwa1), client.text);
                    card.addItem(getString(R.string.column_klienci_nazwa2), client.detail);
                    card.addItem(getString(R.string.column_klienci_skrot), client.title);
                    card.addItem(getString(R.string.column_klienci_id), client.key);
                }
                break;
            case 3:
                card.setTitle(getString(R.string.task_section_appointment));
                // Long date with short time in the stored locale; each missing date gives a null
                // value for its row.
                DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
                card.addItem(getString(R.string.column_plan_datarozpoczecia),
                        appointment.startDate != null ? format.format(appointment.startDate) : null);
                card.addItem(getString(R.string.column_plan_datazakonczenia),
                        appointment.dueDate != null ? format.format(appointment.dueDate) : null);
                card.addItem(getString(R.string.column_plan_datawykonania),
                        appointment.completedDate != null ? format.format(appointment.completedDate) : null);
                card.addItem(getString(R.string.column_plan_dataprzypomnienia),
                        appointment.reminderDate != null ? format.format(appointment.reminderDate) : null);
                break;
            case 4:
                card.addItem(getString(R.string.column_plan_status), statusTitle(appointment.status));
                break;
            default:
                throw new IllegalArgumentException("Unknown card type: " + viewType);
        }

        return card;
    }

    @Override
    public ArrayList<CardSection> createCards()
    {
        // Check if data has been loaded.
        if (appointment == null || task == null) {
            return null;
        }

        // The client section is added only when the record names a client, so the list holds three
        // or four cards.
        ArrayList<CardSection> sections = new ArrayList<>(4);
        sections.add(createCard(1));
        if (task.name != null) {
            sections.add(createCard(2));
        }
        sections.add(createCard(3));
        sections.add(createCard(4));

        return sections;
    }

    @Override
    public void onCardItemClick(View view, CardItem item, boolean left)
    {
        // Not implemented.
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without the linked record there is no header.
        if (task == null)
            return null;

        View view = inflater.inflate(R.layout.header_entity, container, false);

        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        text1.setText(task.description);
        // Only the description line is shown, and the second text line is hidden.
        text2.setVisibility(View.GONE);

        return view;
    }
}
