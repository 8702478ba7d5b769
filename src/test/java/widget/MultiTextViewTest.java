/*
 * Tests MultiTextView under Robolectric with native graphics, so text is measured and drawn with
 * real font metrics into a real bitmap. One helper builds a 2 x 2 grid from an attribute set, and
 * another gives the expected height of one text line at a given sp size. One test checks the
 * measured height and width sums. The other measures at 210 px, lays out and draws, then scans the
 * pixels to check that each text falls only in its own row band and column span.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View.MeasureSpec;

import com.mayer.esale2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The list rows' text grid: rows stacked with vertical spacing, columns sharing the width by
 * weight with horizontal spacing between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiTextViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** 2 x 2 grid, 10 px between columns, 4 px between rows, columns weighted 1 : 3. */
    private MultiTextView grid() {
        // Spacing is given in px, so 10 and 4 are raw pixels whatever the display density.
        MultiTextView view = new MultiTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rowCount, "2")
                .addAttribute(R.attr.columnCount, "2")
                .addAttribute(R.attr.horizontalSpacing, "10px")
                .addAttribute(R.attr.verticalSpacing, "4px")
                .build());
        view.setWeights(1, 3, 1, 3);
        return view;
    }

    private int lineHeight(float sp) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // The scaled size is truncated to whole pixels, and the line height is the font's
        // top-to-bottom extent truncated to an int.
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
        return (int) (paint.getFontMetrics().bottom - paint.getFontMetrics().top);
    }

    @Test
    public void measuresRowsAndEqualColumns() {
        MultiTextView view = grid();
        view.setTexts("Name", "12.50", "Code", "pcs");
        // With an exact width of 210 and no height limit, the measured height is the rows' content
        // plus the spacing between them.
        view.measure(MeasureSpec.makeMeasureSpec(210, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The first row in 16sp text, the other rows in 14sp.
        assertEquals(lineHeight(16) + 4 + lineHeight(14), view.getMeasuredHeight());

        // Without an exact width each used column takes the widest one's width.
        view.setTexts("W", null, "WWW", null);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int oneColumn = view.getMeasuredWidth();
        view.setTexts("W", "W", "WWW", null);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // If WWW is w px wide, the first measure gives w because column 1 is empty, and the second
        // gives two columns of w plus the 10 px gap, 2w + 10.
        assertEquals(oneColumn * 2 + 10, view.getMeasuredWidth());
    }

    @Test
    public void drawsEachCellInItsRowAndWeightedColumn() {
        MultiTextView view = grid();
        // Row 0 column 1 and row 1 column 0 only.
        view.setTexts(null, "WWWW", "WWWW", null);
        view.measure(MeasureSpec.makeMeasureSpec(210, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Layout sets the size that the bitmap uses; without it, width and height stay 0 and
        // createBitmap throws.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // (210 - 10) / 4 = 50 px per weight: column 0 is 0-49, column 1 starts at 60.
        int rowBreak = lineHeight(16) + 4;
        boolean inkRow0 = false, inkRow1 = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The top byte of an ARGB pixel is alpha, and zero alpha means nothing was drawn
                // there.
                if ((bitmap.getPixel(x, y) >>> 24) == 0)
                    continue;
                // Row 1 starts below row 0's line and the 4 px gap, so any ink above that belongs
                // to row 0.
                if (y < rowBreak) {
                    assertTrue("row 0 ink at " + x, x >= 60);
                    inkRow0 = true;
                } else {
                    assertTrue("row 1 ink at " + x, x < 50);
                    inkRow1 = true;
                }
            }
        }
        // Both flags must be set; otherwise a cell that drew nothing would pass the position
        // checks above.
        assertTrue(inkRow0 && inkRow1);
    }
}
