package data;

public interface SelectionListener {
    /**
     * Receives the position of the selected entry. The caller decides what it indexes.
     */
    void onSelected(int position);
}
