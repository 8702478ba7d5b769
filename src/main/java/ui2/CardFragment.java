/*
 * Builds a detail screen out of cards. A subclass supplies an optional header view and a list of
 * CardSection objects, each holding CardItem rows. onCreateView inflates the layout, adds the
 * header, then adds one card view for each section that has items. One ClickHandler created in
 * onCreate routes a row click or a second-icon click to onCardItemClick. A long click opens a
 * ListDialog tagged "dialog:card-menu"; onDialogShown fills that dialog, and onItemClick2 copies
 * the row's secondary text to the clipboard. onDestroyView drops the view references held by
 * sections and items so they do not outlive the view hierarchy.
 */
package ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.FilterableArrayAdapter;
import com.mayer.esale2.R;
import data.AppDatabase;
import ui.dialog.DialogListener;
import ui.dialog.ListDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class CardFragment extends Fragment implements DialogListener {

    /**
     * Obtained and opened with the fragment's context in onCreate, before any view is built.
     */
    protected AppDatabase repository;
    /**
     * Replaced by a new createCards() result each time the view is created; kept after
     * onDestroyView with only its views released.
     */
    protected ArrayList<CardSection> cards;
    /**
     * Parent for the header and every card; it is null between onDestroyView and the next
     * onCreateView.
     */
    protected LinearLayout cardContainer;
    /**
     * Created in onCreate, so it already exists when onCreateView calls createCards(); it holds
     * the fragment only weakly.
     */
    protected ClickHandler clickListener;
    protected View rootView2;

    /**
     * Definuje kolekcję zawierającą opisy poszczególnych sekcji karty.
     *
     * @return
     */
    public abstract ArrayList<CardSection> createCards();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Walks every section, which in turn clears its items' views, listeners and tags.
        ArrayList<CardSection> sections = cards;
        if (sections != null) {
            for (CardSection section : sections) {
                section.releaseViews();
            }
        }
        cardContainer = null;
    }

    /**
     * Tworzy opcjonalny widok górnego panelu, który zostanie dołączony jako
     * pierwszy widok na karcie.
     * <p>Zwraca wartość null, jeśli panel ma nie być wyświetlany.
     *
     * @param container
     * @param savedInstanceState
     * @return
     */
    public abstract View createHeaderView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment framework adds the returned view to the
        // container itself.
        rootView2 = inflater.inflate(R.layout.fragment_details, container, false);
        cardContainer = (LinearLayout) rootView2.findViewById(R.id.card_container);

        // wyłączamy domyślny efekt, podczas rotacji byłby niepożądany
        if (savedInstanceState != null) {
            // A non-null saved state means the view is being recreated, for example after
            // rotation.
            cardContainer.setLayoutAnimation(null);
        }

        // dodajemy górny panel, jeśli został zwrócony przez createHeaderView()
        View headerView = createHeaderView(inflater, cardContainer, savedInstanceState);

        if (headerView != null) {
            cardContainer.addView(headerView);
        }

        // Sections are created after the header, so they always come after it in the container.
        cards = createCards();

        if (cards != null) {
            LinearLayout.LayoutParams lp;
            View view;
            boolean firstRun = true;

            for (CardSection section : cards) {

                // Empty sections produce no card at all, so they also never become the "first"
                // card below.
                if (!section.hasItems()) {
                    continue;
                }

                // Passing cardContainer as the parent gives the card LinearLayout.LayoutParams,
                // which the cast below relies on.
                view = section.createView(inflater, cardContainer);

                if (view != null) {
                    if (firstRun) {
                        firstRun = false;

                        // pierwsza karta, górny margines przyjmuje wartość dolnego
                        lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        // Only the first card shown gets this; with a bottom margin of 8 its top
                        // margin also becomes 8.
                        lp.topMargin = lp.bottomMargin;
                    }

                    cardContainer.addView(view);
                }
            }
        }
        return rootView2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = AppDatabase.getInstance();
        repository.openDefault(getContext());

        // The handler keeps only a weak reference to this fragment, so views holding it do not
        // keep the fragment alive.
        clickListener = new ClickHandler(this);
    }

    @Override
    public void onDialogShown(DialogFragment fragment) {

        // Only the card menu opened by onLongClick is handled; other tags fall through unchanged.
        switch (fragment.getTag()) {
            case "dialog:card-menu":
                // The menu has exactly one entry, so its position 0 is the clipboard action
                // matched in onItemClick2.
                ArrayList<String> strings = new ArrayList<>(1);
                strings.add(getString(R.string.menu_clipboard));

                FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<>(
                        R.layout.listitem_single, strings);

                // The adapter and listener are supplied here, once the dialog is shown, not when
                // onLongClick creates it.
                ListDialog dialog = (ListDialog) fragment;

                dialog.setCloseable(true);
                dialog.setListener(this);
                dialog.setAdapter(adapter);
                break;
        }
    }

    @Override
    public void onItemClick2(DialogFragment fragment, AdapterView<?> adapterParent,
            View itemView, int position, long id) {
        switch (fragment.getTag()) {
            case "dialog:card-menu":

                // The dialog is dismissed before the chosen action runs.
                fragment.dismiss();

                switch (position) {
                    case 0:
                        // The text was stored under this key by onLongClick from the item's
                        // secondary text.
                        String text = fragment.getArguments().getString("clipboard-text");

                        ClipboardManager manager = (ClipboardManager) getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip gets a null label; only the text is copied.
                        ClipData data = ClipData.newPlainText(null, text);
                        manager.setPrimaryClip(data);
                        break;
                }
                break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment fragment, int buttonId) {
        // brak implementacji
    }

    /**
     * Kolekcja elementów na karcie.
     *
     */
    protected static final class CardSection {

        /**
         * Kept in insertion order; createView draws rows and separators in that order.
         */
        private ArrayList<CardItem> items;
        private ClickHandler listener;
        private String title;
        /**
         * Set by createView and cleared by releaseViews; setTitle only touches the views while
         * both references are set.
         */
        private View cardView;
        private TextView labelView;


        /**
         * Every item added later receives this listener.
         */
        public CardSection(ClickHandler listener) {
            this.listener = listener;
            this.items = new ArrayList<>(6);
        }

        protected View createView(LayoutInflater inflater, ViewGroup container) {
            cardView = inflater.inflate(R.layout.view_card, container, false);
            ViewGroup cardContent = (ViewGroup) cardView.findViewById(R.id.card_content);

            // Removes any children the card layout already holds, so only the header, rows and
            // separators built below remain.
            if (cardContent.getChildCount() > 0) {
                cardContent.removeAllViews();
            }

            // etykieta karty, pomijamy, jeśli nie jest ustawiona
            if (title != null) {
                // Built only when a title exists at this point, so labelView stays null for a card
                // created without a title.
                View headerView   = inflater.inflate(R.layout.view_card_header, cardContent, false);
                labelView = (TextView) headerView.findViewById(R.id.card_label);
                labelView.setText(title);

                cardContent.addView(headerView);
            }

            // dodajemy elementy do karty
            int currentKind;
            // reserveIconColumn tells an item to reserve the first-icon column even without an icon, so texts in
            // a grouped run stay aligned. Once set within a run it stays set until the next
            // separator.
            boolean reserveIconColumn = false;

            CardItem lastItem = null;

            // Items of the same non-zero kind that follow each other form a run with no separator
            // between them. Every change of kind, and every pair of kind-0 items, gets a
            // separator.
            for (CardItem item : items) {
                currentKind = item.getKind();

                // czy rozszerzać widok separatora?
                if (lastItem != null) {
                    // Kind 0 never groups, so two kind-0 items in a row still fall to the
                    // separator branch.
                    if (lastItem.getKind() == currentKind && currentKind != 0) {
                        // Example: kinds 5 (with icon) then 5 (without icon). The flag became true
                        // at the first item and stays true, so the second row keeps an empty icon
                        // column and its text lines up.
                        reserveIconColumn |= item.hasIcon1();
                    }
                    else {
                        // wybieramy typ separatora:
                        // - krótki - gdy oba elementy mają ikonę
                        // - zwykły - w pozostałych przypadkach

                        inflater.inflate(
                                lastItem.hasIcon1() && item.hasIcon1() ? R.layout.view_card_separator_short : R.layout.view_card_separator,
                                cardContent,
                                true
                        );

                        // A separator starts a new run, so the flag is set again from its first item.
                        reserveIconColumn = currentKind != 0 && item.hasIcon1();
                    }
                }
                else if (currentKind != 0 && item.hasIcon1()) {
                    // The first item of the card starts its own run, so the flag is set from it
                    // alone.
                    reserveIconColumn = true;
                }

                // Each row is added directly after its separator, so separators sit between rows
                // and never before the first one.
                cardContent.addView(item.createView(inflater, cardContent, reserveIconColumn));
                lastItem = item;
            }
            return cardView;
        }

        /**
         * Clears views only; items, title and listener stay, so createView can build the card
         * again later.
         */
        protected void releaseViews() {
            if (items != null) {
                for (CardItem item : items) {
                    item.releaseViews();
                }
            }
            labelView = null;
            cardView = null;
        }

        /**
         * Sprawdza, czy kolekcja zawiera co najmniej jeden element.
         *
         * @return
         */
        public boolean hasItems() {
            return items != null && !items.isEmpty();
        }

        /**
         * Ustawia tytuł karty.
         *
         * @param title
         */
        public void setTitle(String title) {
            // The title is stored first, so a later createView uses it even when no view exists
            // now.
            this.title = title;

            // aktualizowanie widoku jest opcjonalne
            if (cardView != null && labelView != null) {
                labelView.setText(title);
            }
        }

        /**
         * Dodaje element do karty.
         *
         * @param label
         * @param text
         */
        public void addItem(String label, String text) {
            // Kind 0 means the item never groups with its neighbours; resource 0 means no icon.
            addItem(0, 0, label, text, 0, 0);
        }

        /**
         * Dodaje element do karty.
         *
         * @param viewId
         * @param label
         * @param text
         */
        public void addItem(int viewId, int viewTag, String label, String text) {
            // viewId becomes the item's id and viewTag its kind, which createView uses for
            // grouping.
            addItem(viewId, viewTag, label, text, 0, 0);
        }

        /**
         * Dodaje element do karty.
         *
         * @param viewId
         * @param viewTag
         * @param label
         * @param text
         * @param icon1ResId
         * @param icon2ResId
         */
        public void addItem(int viewId, int viewTag, String label, String text,
                int icon1ResId, int icon2ResId) {
            // A resource id of 0 for either icon means that icon is not shown.
            CardItem item = new CardItem(viewId, viewTag, label, text, icon1ResId, icon2ResId);
            item.setListener(listener);
            items.add(item);
        }
    }

    /**
     * Pojedynczy element karty.
     *
     */
    protected static final class CardItem {
        /**
         * Set by the constructor and returned by getId for the subclass to tell rows apart; the
         * row view itself is not given this id.
         */
        private int id;
        private int kind;
        private String primaryText;
        private String secondaryText;
        private int icon1Res;
        private int icon2Res;
        private View rootView;
        private ImageView icon1View;
        private ImageView icon2View;
        private ClickHandler listener;

        private TextView primaryView;
        private TextView secondaryView;

        public CardItem(int id, int kind, String primaryText, String secondaryText,
                int icon1ResId, int icon2ResId) {
            this.id = id;
            this.kind = kind;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.icon1Res = icon1ResId;
            this.icon2Res = icon2ResId;
        }

        /**
         * Tworzy widoki.
         *
         * Stan wewnętrzny klasy (tekst i ikony) wykorzystywany jest do ustawienia stanu widoków.
         *
         * @param inflater
         * @param container
         * @param space czy pokazać kolumnę pierwszej ikony także bez ikony.
         * @return
         */
        protected View createView(LayoutInflater inflater, ViewGroup container, boolean space) {
            // The row is tagged with this item so ClickHandler can get it back from the clicked
            // view.
            rootView = inflater.inflate(R.layout.view_card_item, container, false);
            rootView.setTag(this);

            if (listener != null) {
                rootView.setOnClickListener(listener);
                rootView.setOnLongClickListener(listener);
            }

            primaryView    = (TextView) rootView.findViewById(R.id.text1);
            secondaryView  = (TextView) rootView.findViewById(R.id.text2);

            icon1View = (ImageView) rootView.findViewById(R.id.icon1);
            icon2View = (ImageView) rootView.findViewById(R.id.icon2);

            primaryView.setText(primaryText);
            secondaryView.setText(secondaryText);

            // When neither branch runs, icon1View keeps the visibility defined by the layout.
            if (icon1Res != 0 || space) {
                icon1View.setVisibility(View.VISIBLE);

                if (icon1Res != 0) {
                    icon1View.setImageResource(icon1Res);
                }
            }

            // Only the second icon gets its own click listener and tag, so a click on it reaches
            // ClickHandler as a separate view with id icon2. It gets no long-click listener.
            if (icon2Res != 0) {
                icon2View.setImageResource(icon2Res);
                icon2View.setVisibility(View.VISIBLE);
                icon2View.setTag(this);

                if (listener != null) {
                    icon2View.setOnClickListener(listener);
                }
            }
            return rootView;
        }

        public int getId() {
            return id;
        }

        public String getSecondaryText() {
            return secondaryText;
        }

        public String getPrimaryText() {
            return primaryText;
        }

        public boolean hasIcon1() {
            return icon1Res != 0;
        }

        /**
         * Listeners and tags are cleared on the views, so the inflated views no longer refer to
         * this item or the handler.
         */
        protected void releaseViews() {
            primaryView   = null;
            secondaryView = null;
            icon1View   = null;

            if (icon2View != null) {
                icon2View.setOnClickListener(null);
                icon2View.setTag(null);
                icon2View = null;
            }

            if (rootView != null) {
                rootView.setOnClickListener(null);
                rootView.setOnLongClickListener(null);
                rootView.setTag(null);
                rootView = null;
            }
        }

        public int getKind() {
            return kind;
        }

        /**
         * Rebinds views that already exist, so a listener set after createView still takes effect.
         */
        public void setListener(ClickHandler listener) {
            this.listener = listener;

            if (rootView != null) {
                rootView.setOnClickListener(listener);
                rootView.setOnLongClickListener(listener);
            }

            if (icon2View != null) {
                icon2View.setOnClickListener(listener);
            }
        }
    }

    /**
     * secondIcon is true only when the clicked view's id is icon2; otherwise v is the whole row.
     */
    public abstract void onCardItemClick(View v, CardItem item, boolean secondIcon);

    protected static final class ClickHandler implements View.OnClickListener,
            View.OnLongClickListener {

        /**
         * Weak, so a click that arrives after the fragment has been collected is ignored.
         */
        private WeakReference<CardFragment> owner;

        public ClickHandler(CardFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Przekazuje kliknięcie do fragmentu wraz z elementem karty zapisanym
         * w tagu klikniętego widoku.
         *
         * @param v
         */
        @Override
        public void onClick(View v) {
            CardFragment pointer = owner.get();

            if (pointer == null) {
                return;
            }

            // The tag was set by CardItem.createView; views without that tag are not given this
            // listener.
            CardItem item = (CardItem) v.getTag();
            pointer.onCardItemClick(v, item, v.getId() == R.id.icon2);
        }

        /**
         * Obsługa menu kontekstowego.
         *
         * @param v
         * @return
         */
        @Override
        public boolean onLongClick(View v) {
            final CardFragment pointer = owner.get();

            if (pointer == null) {
                return false;
            }

            // Long clicks are registered only on row views, so the tag is always the row's item
            // here.
            CardItem item = (CardItem) v.getTag();

            final Bundle args = new Bundle(1);
            args.putString("clipboard-text", item.getSecondaryText());

            ListDialog dialog = new ListDialog();
            dialog.setTitle(item.getPrimaryText());
            dialog.setArguments(args);

            // The tag must match the one onDialogShown and onItemClick2 compare against.
            dialog.show(pointer.getChildFragmentManager(), "dialog:card-menu");
            // Returning true consumes the long click.
            return true;
        }
    }
}
