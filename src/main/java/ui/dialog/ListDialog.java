/*
 * Shows the items of a ListAdapter in a ListView. In multiple choice mode, a button bar confirms
 * the choice and button presses go to the DialogListener. In the other modes, item clicks are
 * reported at once through onItemClick2. The selection is held either as a list of item ids or as
 * a single position, and each setter clears the other form. Choice mode, position, ids and fast
 * scroll are saved in the bundle, while the adapter and listener are not and are dropped in
 * onDetach.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mayer.esale2.R;

/**
 * Dialog that displays a list of items in single or multiple choice mode.
 */
public final class ListDialog extends BaseDialogFragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

    private ListAdapter adapter;
    private DialogListener listener;
    /**
     * Id-based selection; setCheckedIds sets it and resets selectedPosition, and
     * setCheckedPosition clears it.
     */
    private long[] checkedIds;
    private int choiceMode;
    private boolean fastScroll;
    /**
     * AdapterView.INVALID_POSITION (-1) means no position is selected.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    // widgets
    private ListView listView;
    private Button positiveButton;
    private Button negativeButton;
    private View divider;
    private View buttonBar;

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter and listener are not saved, so the caller must set them again after
        // recreation.
        adapter = null;
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
        listView = null;

        divider = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Choice mode is applied before the adapter and before any checks, so setItemChecked acts
        // in the right mode.
        View view = inflater.inflate(R.layout.dialog_list, container, false);

        // initialize widgets.
        divider = view.findViewById(R.id.divider);
        listView = view.findViewById(R.id.list);
        buttonBar = view.findViewById(R.id.button_bar);
        positiveButton = buttonBar.findViewById(R.id.button1);
        negativeButton = buttonBar.findViewById(R.id.button2);

        // listen to certain events.
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // set adapter, choice mode and fast scroll.
        setChoiceMode(choiceMode);
        setFastScroll(fastScroll);
        setAdapter(adapter);

        // Checks come from the fields only on first creation; after recreation the saved position
        // is checked again in onActivityCreated.
        if (savedState == null) {
            if (checkedIds != null) {
                setCheckedIds(checkedIds);
            } else {
                setCheckedPosition(selectedPosition);
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedState) {
        if (savedState != null) {
            // A missing choice mode reads as 0, which is CHOICE_MODE_NONE.
            choiceMode = savedState.getInt("esale:choiceMode");
            selectedPosition = savedState.getInt("esale:selectedPos", AdapterView.INVALID_POSITION);
            checkedIds = savedState.getLongArray("esale:selectedIds");
            fastScroll = savedState.getBoolean("esale:fastScroll");
        }

        super.onCreate(savedState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("esale:choiceMode", choiceMode);
        outState.putInt("esale:selectedPos", selectedPosition);
        outState.putLongArray("esale:selectedIds", checkedIds);
        outState.putBoolean("esale:fastScroll", fastScroll);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the view exists and its state is restored; only the position is checked again
        // here, not the ids.
        if (selectedPosition > AdapterView.INVALID_POSITION)
            listView.setItemChecked(selectedPosition, true);
    }

    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        if (listView != null) {
            listView.setChoiceMode(this.choiceMode);
        }

        if (buttonBar != null) {
            // the buttons are only needed to confirm a multiple choice.
            buttonBar.setVisibility(this.choiceMode == ListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
        }
    }

    public void setCheckedPosition(int position) {
        checkedIds = null;
        selectedPosition = position;
        if (listView != null) {
            // Any negative position clears every check. A valid position is checked, and in single
            // mode it is also scrolled into view. For example, setCheckedPosition(5) in single
            // mode checks and shows row 5.
            if (position > AdapterView.INVALID_POSITION) {
                listView.setItemChecked(position, true);
                if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
                    listView.setSelection(position);
                }
            } else {
                listView.clearChoices();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        Dialog dialog = super.onCreateDialog(savedState);

        // keep the dialog from interacting with the input method.
        Window window = dialog.getWindow();
        if (window != null)
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return dialog;
    }

    /**
     * Returns an array of checked item ids in the adapter.
     * <p/>
     * If the view of the dialog does not exist, the ids set last are returned.
     *
     * @return An array of checked item ids in the original adapter.
     */
    public long[] getCheckedIds() {
        // Without a view this returns the stored array, which may be null.
        if (listView == null)
            return checkedIds;

        // The array is sized by the checked count and then filled by a scan over every row in
        // position order. For example, ids 7, 8, 9 at rows 0 to 2 with rows 0 and 2 checked give
        // {7, 9}.
        long[] ids = new long[listView.getCheckedItemCount()];

        int count = listView.getCount();
        for (int i = 0, p = 0; i < count; i++) {
            if (listView.isItemChecked(i)) {
                ids[p++] = listView.getItemIdAtPosition(i);
            }
        }

        return ids;
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;

        switch (v.getId()) {
            case R.id.button1:
                listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;

            case R.id.button2:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (choiceMode != ListView.CHOICE_MODE_MULTIPLE) {
            // a multiple choice is confirmed with the buttons,
            // otherwise report the item click straight away.
            if (listener != null)
                listener.onItemClick2(this, parent, v, position, id);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With no visible rows there is no child to read, so the divider stays as it is.
        if (visibleItemCount > 0) {
            // set list divider visibility depending on the position of the first list item.
            int visibility = (firstVisibleItem != 0 || view.getChildAt(firstVisibleItem).getTop() != 0) ? View.VISIBLE : View.INVISIBLE;
            if (visibility != divider.getVisibility()) {
                divider.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setFastScroll(boolean fastScroll) {
        this.fastScroll = fastScroll;
        if (listView != null) {
            listView.setFastScrollEnabled(this.fastScroll);
        }
    }

    /**
     * Clears all checks, then checks the first row carrying each id; ids missing from the adapter
     * are skipped. For example, ids 10, 20, 30 at rows 0 to 2 with {30, 10} check rows 2 and 0.
     * Each id rescans every row.
     */
    public void setCheckedIds(long[] checkedIds) {
        this.checkedIds = checkedIds;
        selectedPosition = AdapterView.INVALID_POSITION;
        if (listView != null) {
            int listCount;

            listView.clearChoices();
            for (long id : checkedIds) {
                listCount = listView.getCount();
                for (int i = 0; i < listCount; i++) {
                    if (listView.getItemIdAtPosition(i) == id) {
                        listView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        }
    }

    public void setAdapter(ListAdapter adapter) {
        // Without a view the adapter is only stored, and onCreateView sets it on the list.
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(this.adapter);
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
