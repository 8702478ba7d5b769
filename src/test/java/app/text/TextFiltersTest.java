/*
 * Attaches input filters or text watchers to a real EditText, appends or sets text, and checks
 * what remains. The tests show that filters accept or reject each appended chunk as a whole, while
 * watchers rewrite the field's text after each change.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the input filters and watchers let into a field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextFiltersTest {

    private EditText field(InputFilter... filters) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(filters);
        return field;
    }

    @Test
    public void decimalDigitsFilterRejectsExtraPlacesAndSecondPoint() {
        EditText price = field(DecimalDigitsFilter.TWO_PLACES);
        price.append("12.34");
        // A third decimal place is refused, and the second point on the next line is refused too,
        // leaving "12.34".
        price.append("5");
        price.append(".");
        assertEquals("12.34", price.getText().toString());

        // With zero places, even a first decimal point is refused.
        EditText whole = field(new DecimalDigitsFilter(0));
        whole.append("7");
        whole.append(".");
        assertEquals("7", whole.getText().toString());
    }

    @Test
    public void hexFilterUppercasesDigitsAndRejectsOthers() {
        EditText hex = field(new HexAllCapsFilter());
        hex.append("0a");
        // The whole chunk "g1" is refused, including its valid digit 1.
        hex.append("g1");
        assertEquals("0A", hex.getText().toString());
    }

    @Test
    public void serialKeyWatcherGroupsHexDigitsByFour() {
        EditText key = field();
        key.addTextChangedListener(new SerialKeyWatcher());
        // Everything except hex digits is dropped (the space, '-' and 'x'), the letters are
        // uppercased, and a dash goes after every four digits: abcd1234ef becomes ABCD-1234-EF,
        // with no trailing dash.
        key.append("abcd12 34ef-x");
        assertEquals("ABCD-1234-EF", key.getText().toString());
    }

    @Test
    public void rangeWatcherClampsToTheBounds() {
        EditText quantity = field();
        quantity.addTextChangedListener(new RangeTextWatcher(1, 100));
        // 150 is above the upper bound 100, so it is clamped to 100; 0 below is raised to 1, and
        // 42 in range is left as it is.
        quantity.setText("150");
        assertEquals("100", quantity.getText().toString());
        quantity.setText("0");
        assertEquals("1", quantity.getText().toString());
        quantity.setText("42");
        assertEquals("42", quantity.getText().toString());
    }
}
