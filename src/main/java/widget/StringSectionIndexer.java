/*
 * Builds in one pass the section titles, each section's first position and each position's section
 * index, then answers lookups from those arrays. A section starts wherever an item's first letter
 * differs from the previous section's, so a letter that reappears later opens a second section.
 * Null or empty items fall into a section titled with the empty string.
 */
package widget;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sections are the upper-cased first letters of a sorted list of strings, in list order.
 */
public final class StringSectionIndexer implements SectionIndexer {
    private final String[] sections;
    private final int[] sectionPositions;
    private final int[] positionSections;

    public StringSectionIndexer(List<String> items) {
        final int count = items != null ? items.size() : 0;
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> positions = new ArrayList<>();
        positionSections = new int[count];
        for(int i = 0; i < count; i++) {
            final String item = items.get(i);
            final String section = item == null || item.isEmpty() ? "" :
                item.substring(0, 1).toUpperCase(Locale.getDefault());
            if(names.isEmpty() || !names.get(names.size() - 1).equals(section)) {
                names.add(section);
                positions.add(i);
            }
            // For ["apple", "Avocado", "banana", null] this gives sections A, B and the empty
            // string, first positions 0, 2 and 3, and position sections 0, 0, 1 and 2.
            positionSections[i] = names.size() - 1;
        }
        sections = names.toArray(new String[names.size()]);
        sectionPositions = new int[positions.size()];
        for(int i = 0; i < sectionPositions.length; i++) {
            sectionPositions[i] = positions.get(i);
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if(sectionPositions.length == 0) {
            return 0;
        }
        // Out-of-range indexes clamp to the ends, and an empty list answers 0.
        sectionIndex = Math.max(0, Math.min(sectionIndex, sectionPositions.length - 1));
        return sectionPositions[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        if(positionSections.length == 0) {
            return 0;
        }
        position = Math.max(0, Math.min(position, positionSections.length - 1));
        return positionSections[position];
    }
}
