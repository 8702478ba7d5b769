package widget;

/**
 * An adapter that names the section each position belongs to, shown beside the fast scroller
 * while it is dragged.
 */
public interface SectionProvider {

    /**
     * Returns the section of the item at the position, or null if there is none.
     */
    Object getSectionForPosition(int position);
}
