package adapter;

/**
 * A list adapter that keeps which of its positions are selected. Mode 2 selects several items at
 * once (as during a selection action mode).
 */
public interface SelectionAdapter {

    int getSelectionMode();

    void setSelectionMode(int selectionMode);

    boolean isSelected(int position);

    void setSelected(int position, boolean selected);

    void setSelected(int[] positions, boolean selected);

    int getSelectedCount();

    int[] getSelectedPositions();

    void selectAll();

    void invertSelection();

    void clearSelection();
}
