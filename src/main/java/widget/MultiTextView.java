package widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.text.TextDirectionHeuristicCompat;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.TintTypedArray;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.mayer.esale2.R;

import content.ResourceUtils;

public class MultiTextView extends View {

	/**
	 * One grid slot. Cells live in a flat array in row-major order, so the cell at row r and
	 * column c sits at index r * columnCount + c.
	 */
	protected static final class Cell {

		public CharSequence text;
		public CharSequence hint;
		// Values below are computed in onMeasure()
		public int measuredWidth;
		/**
		 * Width given to the cell from its row's weights, and zero while the cell is disabled.
		 * measuredWidth holds the natural width of the text or hint.
		 */
		public int allocatedWidth;
		public int height;
		/**
		 * Distance from the cell top to the baseline, taken as minus the font's top metric.
		 */
		public float baseline;
		public float descent;
		/**
		 * Only built and read in wrap mode.
		 */
		public Layout layout;

		/**
		 * Share of the row width relative to the other enabled cells of the same row.
		 */
		public float weight = 1;
		public boolean enabled = true;

		public Cell() {
		}
	}
	
	private Cell[] cells;

	private int rowCount;
	private int columnCount;

	private int gravity = Gravity.START | Gravity.TOP;
	private int horizontalSpacing;
	private int verticalSpacing;
	private int totalHeight;

	private ColorStateList primaryTextColor;
	private ColorStateList secondaryTextColor;
	private ColorStateList primaryHintColor;
	private ColorStateList secondaryHintColor;

	private TextPaint primaryPaint;
	private TextPaint secondaryPaint;

	private TextDirectionHeuristicCompat textDirectionHeuristic;

	private boolean wrapText;
	private boolean optimizeSpaceUsage;
	/**
	 * While set, setters only record layoutPending. setSuspendChanges(false) then issues a single
	 * layout and redraw.
	 */
	private boolean suspendChanges;
	private boolean layoutPending;

	private Rect contentRect;
	private Rect containerRect;

	/**
	 * Creates a new view without attributes.
	 * 
	 * @param context
	 *            The view context.
	 */
	public MultiTextView(Context context) {
		this(context, null);
	}
	
	/**
	 * Creates a new view with default attributes.
	 * 
	 * @param context
	 *            The view context.
	 * @param attrs
	 *            The attributes to apply.
	 */
	public MultiTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.multiTextViewStyle);
	}

	/**
	 * Creates a new view with default attributes.
	 * 
	 * @param context
	 *            The view context.
	 * @param attrs
	 *            The attributes to apply.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public MultiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	/**
	 * Creates a new view with default attributes.
	 * 
	 * @param context
	 *            The view context.
	 * @param attrs
	 *            The attributes to apply.
	 * @param defStyle
	 *            A default style to apply to this view. If 0, no style will be
	 *            applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 * @param defStyleResource
	 *            A resource identifier of a style resource that supplies
	 *            default values for the view, used only if the default style is
	 *            0 or can not be found in the theme. Can be 0 to not look for
	 *            defaults.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MultiTextView(Context context, AttributeSet attrs, int defStyle,
			int defStyleResource) {
		super(context, attrs, defStyle, defStyleResource);
		init(context, attrs, defStyle, defStyleResource);
	}

	/**
	 * A row counts as visible when at least one of its cells is enabled, even if that cell has no
	 * text.
	 */
	private boolean isRowVisible(int index) {
		for (int i = 0; i < columnCount; i++)
			if (cells[index * columnCount + i].enabled)
				return true;
		return false;
	}

	@SuppressLint("RtlHardcoded")
	private Alignment getLayoutAlignment() {
		// Before API 17 there are no text alignment or layout direction attributes, so wrapped
		// text always uses the normal alignment.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return Alignment.ALIGN_NORMAL;

		Alignment alignment;
		switch (getTextAlignment()) {
		case TEXT_ALIGNMENT_GRAVITY:
			// Only consulted when text alignment follows gravity. LEFT and RIGHT stay absolute,
			// while START and END follow the text direction.
			switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				alignment = Alignment.ALIGN_CENTER;
				break;
			case Gravity.LEFT:
				alignment = Alignment.valueOf("ALIGN_LEFT");
				break;
			case Gravity.RIGHT:
				alignment = Alignment.valueOf("ALIGN_RIGHT");
				break;
			case Gravity.END:
				alignment = Alignment.ALIGN_OPPOSITE;
				break;
			case Gravity.START:
			default:
				alignment = Alignment.ALIGN_NORMAL;
				break;
			}
			break;
		case TEXT_ALIGNMENT_CENTER:
			alignment = Alignment.ALIGN_CENTER;
			break;
		case TEXT_ALIGNMENT_VIEW_START:
			alignment = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? Alignment
					.valueOf("ALIGN_RIGHT") : Alignment.valueOf("ALIGN_LEFT");
			break;
		case TEXT_ALIGNMENT_VIEW_END:
			alignment = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? Alignment
					.valueOf("ALIGN_LEFT") : Alignment.valueOf("ALIGN_RIGHT");
			break;
		case TEXT_ALIGNMENT_TEXT_END:
			alignment = Alignment.ALIGN_OPPOSITE;
			break;
		case TEXT_ALIGNMENT_TEXT_START:
			alignment = Alignment.ALIGN_NORMAL;
			break;
		default:
			alignment = Alignment.ALIGN_NORMAL;
			break;
		}
		return alignment;
	}

	/**
	 * Row 0 uses the primary colors and every other row the secondary ones. Gray is used when the
	 * list is null or has no entry for the state.
	 */
	private int getHintColor(int[] state, int index) {
		ColorStateList colorStateList = index == 0 ? primaryHintColor
				: secondaryHintColor;
		return colorStateList == null ? Color.GRAY : colorStateList
				.getColorForState(state, Color.GRAY);
	}

	private int getTextColor(int[] state, int index) {
		ColorStateList colorStateList = index == 0 ? primaryTextColor
				: secondaryTextColor;
		// Same split as for hints. Unmatched states fall back to black for row 0 and dark gray for
		// the rest.
		int defaultColor = index == 0 ? Color.BLACK : Color.DKGRAY;
		return colorStateList == null ? defaultColor : colorStateList
				.getColorForState(state, defaultColor);
	}

	private TextDirectionHeuristicCompat getTextDirectionHeuristic() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return TextDirectionHeuristicsCompat.LTR;

		switch (getTextDirection()) {
		case TEXT_DIRECTION_ANY_RTL:
			return TextDirectionHeuristicsCompat.ANYRTL_LTR;
		case TEXT_DIRECTION_LTR:
			return TextDirectionHeuristicsCompat.LTR;
		case TEXT_DIRECTION_RTL:
			return TextDirectionHeuristicsCompat.RTL;
		case TEXT_DIRECTION_LOCALE:
			return TextDirectionHeuristicsCompat.LOCALE;
		case TEXT_DIRECTION_FIRST_STRONG_LTR:
			return TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
		case TEXT_DIRECTION_FIRST_STRONG_RTL:
			return TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL;
		// Inherited or unknown directions use first-strong detection, falling back to the layout
		// direction when the text has no strong character.
		default:
			return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL
					: TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
		}
	}

	/**
	 * Ellipsizes at the end to the allocated width, with no extra line spacing and no font
	 * padding.
	 */
	private Layout createLayout(CharSequence text, TextPaint paint,
			Alignment alignment, int width) {
		return new StaticLayout(text, 0, text.length(), paint, width,
				alignment, 1f, 0f, false, TruncateAt.END, width);
	}

	/**
	 * Row 0 draws with the primary paint and all other rows with the secondary paint, so all cells
	 * of one row share font metrics.
	 */
	private TextPaint getPaint(int index) {
		return index == 0 ? primaryPaint : secondaryPaint;
	}

	/**
	 * Initializes the view.
	 * 
	 * @param context
	 *            The view context.
	 * @param attrs
	 *            The attributes to apply.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 * @param defStyleResource
	 *            A resource identifier of a style resource that supplies
	 *            default values for the view, used only if the default style is
	 *            0 or can not be found in the theme. Can be 0 to not look for
	 *            defaults.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle,
			int defStyleResource) {
		// Makes sure onDraw is called for this view.
		setWillNotDraw(false);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		contentRect = new Rect();
		containerRect = new Rect();

		rowCount = 1;
		columnCount = 1;

		primaryPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		primaryPaint.density = metrics.density;

		secondaryPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		secondaryPaint.density = metrics.density;

		// Recomputed in onRtlPropertiesChanged whenever the RTL properties change.
		textDirectionHeuristic = getTextDirectionHeuristic();

		TextStyle primaryStyle = new TextStyle();
		primaryStyle.textColor = ColorStateList.valueOf(Color.BLACK);
		primaryStyle.hintColor = ColorStateList.valueOf(Color.GRAY);
		primaryStyle.textSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, metrics);

		TextStyle secondaryStyle = new TextStyle();
		secondaryStyle.textColor = ColorStateList.valueOf(Color.DKGRAY);
		secondaryStyle.hintColor = ColorStateList.valueOf(Color.GRAY);
		secondaryStyle.textSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 14, metrics);

		CharSequence[] hints = null;
		float[] weights = null;
		CharSequence[] texts = null;

		TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
				R.styleable.MultiTextView, defStyle, defStyleResource);

		// Font resources are loaded before the attribute loop, and indices 7 and 15 fall to the
		// default case there.
		if (a.hasValue(7))
			primaryStyle.loadFont(context, a.getResourceId(7, -1));
		if (a.hasValue(15))
			secondaryStyle.loadFont(context, a.getResourceId(15, -1));

		try {
			int count = a.getIndexCount();
			for (int i = 0; i < count; i++) {
				int index = a.getIndex(i);
				switch (index) {
				case 0:
					setEnabled(a.getBoolean(index, isEnabled()));
					break;
				case 1:
					setGravity(a.getInt(index, 0xffffffff));
					break;
				case 2:
					// Clamped to at least one so the cell array is never empty.
					columnCount = Math.max(
							a.getInt(index, columnCount), 1);
					break;
				case 3:
					hints = a.getTextArray(index);
					break;
				case 4:
					setHorizontalSpacing(a.getDimensionPixelSize(index, 0));
					break;
				case 5:
					optimizeSpaceUsage = a.getBoolean(index, optimizeSpaceUsage);
					break;
				case 6:
					primaryStyle.fontFamily = a.getString(index);
					break;
				case 8:
					primaryStyle.textColor = a.getColorStateList(index);
					break;
				case 9:
					primaryStyle.hintColor = a.getColorStateList(index);
					break;
				case 10:
					primaryStyle.textSize = a.getDimensionPixelSize(index, primaryStyle.textSize);
					break;
				case 11:
					primaryStyle.textStyle = a.getInt(index, primaryStyle.textStyle);
					break;
				case 12:
					primaryStyle.typeface = a.getInt(index, primaryStyle.typeface);
					break;
				case 13:
					rowCount = Math.max(
							a.getInt(index, rowCount), 1);
					break;
				case 14:
					secondaryStyle.fontFamily = a.getString(index);
					break;
				case 16:
					secondaryStyle.textColor = a.getColorStateList(index);
					break;
				case 17:
					secondaryStyle.hintColor = a.getColorStateList(index);
					break;
				case 18:
					secondaryStyle.textSize = a.getDimensionPixelSize(index, secondaryStyle.textSize);
					break;
				case 19:
					secondaryStyle.textStyle = a.getInt(index, secondaryStyle.textStyle);
					break;
				case 20:
					secondaryStyle.typeface = a.getInt(index, secondaryStyle.typeface);
					break;
				case 21:
					texts = a.getTextArray(index);
					break;
				case 22:
					setVerticalSpacing(a.getDimensionPixelSize(index, 0));
					break;
				case 23:
					weights = ResourceUtils.getFloatArray(getResources(),
							a.getResourceId(index, -1));
					break;
				case 24:
					setWrapText(a.getBoolean(index, wrapText));
					break;
				default:
					break;
				}
			}
		} finally {
			a.recycle();
		}

		// Allocated only after the loop, because its size depends on both counts. The setters for
		// weights, texts and hints below need it, which is why they run last.
		cells = new Cell[columnCount * rowCount];
		for (int i = 0; i < cells.length; i++)
			cells[i] = new Cell();

		primaryTextColor = primaryStyle.textColor;
		primaryHintColor = primaryStyle.hintColor;
		primaryPaint.setTextSize(primaryStyle.textSize);

		secondaryTextColor = secondaryStyle.textColor;
		secondaryHintColor = secondaryStyle.hintColor;
		secondaryPaint.setTextSize(secondaryStyle.textSize);

		// A zero shadow color leaves the paint without a shadow layer.
		if (primaryStyle.shadowColor != 0)
			primaryPaint.setShadowLayer(primaryStyle.shadowRadius, primaryStyle.shadowDx,
					primaryStyle.shadowDy, primaryStyle.shadowColor);
		if (secondaryStyle.shadowColor != 0)
			secondaryPaint.setShadowLayer(secondaryStyle.shadowRadius, secondaryStyle.shadowDx,
					secondaryStyle.shadowDy, secondaryStyle.shadowColor);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			primaryPaint.setElegantTextHeight(primaryStyle.elegantTextHeight);
			primaryPaint.setFontFeatureSettings(primaryStyle.fontFeatureSettings);
			// Letter spacing is left unset in the layout editor's edit mode.
			if (!this.isInEditMode())
				primaryPaint.setLetterSpacing(primaryStyle.letterSpacing);
			
			secondaryPaint.setElegantTextHeight(secondaryStyle.elegantTextHeight);
			secondaryPaint.setFontFeatureSettings(secondaryStyle.fontFeatureSettings);
			if (!this.isInEditMode())
				secondaryPaint.setLetterSpacing(secondaryStyle.letterSpacing);
		}

		applyFontFamily(primaryPaint, primaryStyle.fontFamily, primaryStyle.typeface,
				primaryStyle.textStyle);
		applyFontFamily(secondaryPaint, secondaryStyle.fontFamily, secondaryStyle.typeface,
				secondaryStyle.textStyle);

		setWeights(weights);
		// Texts go in before hints so that, with space optimization on, the enabled state computed
		// by setHints sees both.
		setTexts(texts);
		setHints(hints);
	}

	/**
	 * Applies the font family, style and typeface to the provided paint.
	 * 
	 * If an usable font family has been specified, this will get precedence.
	 * Otherwise, if an usable font family has not been specified but a typeface
	 * has, the typeface will be used instead. If both are not specified, the
	 * default font will be used.
	 * 
	 * @param paint
	 *            The paint to apply the style to.
	 * @param familyName
	 *            The name of the font family to set. If this is unusable,
	 *            typeface will be used instead.
	 * @param typeface
	 *            A typeface constant, in case familyName is unusable.
	 * @param style
	 *            A bitmap of styles to apply.
	 */
	private void applyFontFamily(TextPaint paint, String familyName,
			int typeface, int style) {
		Typeface tf = null;
		// A family that Typeface.create resolves wins outright. The typeface constant and the fake
		// bold and skew flags are then left untouched.
		if (familyName != null) {
			tf = Typeface.create(familyName, style);
			if (tf != null) {
				setTypeface(paint, tf);
				return;
			}
		}
		// 1, 2 and 3 pick the sans, serif and monospace families. Any other value keeps null,
		// which is the default typeface.
		switch (typeface) {
		case 1:
			tf = Typeface.SANS_SERIF;
			break;
		case 2:
			tf = Typeface.SERIF;
			break;
		case 3:
			tf = Typeface.MONOSPACE;
			break;
		}
		applyStyle(paint, tf, style);
	}

	/**
	 * Applies the style and typeface to the provided paint.
	 * 
	 * @param paint
	 *            The paint to apply the style to.
	 * @param font
	 *            The typeface to use as a base for the style.
	 * @param style
	 *            The style to apply.
	 */
	private void applyStyle(TextPaint paint, Typeface font, int style) {
		if (style > 0) {
			Typeface tf = font == null ? Typeface.defaultFromStyle(style)
					: Typeface.create(font, style);
			setTypeface(paint, tf);
			// now compute what (if any) algorithmic styling is needed
			int typefaceStyle = tf != null ? tf.getStyle() : 0;
			// Only the style bits the typeface cannot render are faked. Example: BOLD_ITALIC
			// requested on a font that only offers BOLD gives need = ITALIC, so the text is skewed
			// by -0.25 but not emboldened.
			int need = style & ~typefaceStyle;
			paint.setFakeBoldText((need & Typeface.BOLD) != 0);
			paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
		} else {
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			setTypeface(paint, font);
		}
	}

	private void setTypeface(TextPaint paint, Typeface typeface) {
		// The identity check avoids a relayout when the same typeface instance is set again.
		if (paint.getTypeface() == typeface)
			return;

		paint.setTypeface(typeface);
		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else {
			layoutPending = true;
		}
	}

	/**
	 * Draws a single aligned text, ellipsising it if it is wider than the
	 * available space.
	 * 
	 * @param canvas
	 *            The canvas to draw on.
	 * @param text
	 *            The text to draw.
	 * @param paint
	 *            The paint to use to draw the text.
	 * @param x
	 *            The x-coordinate of the text.
	 * @param y
	 *            The y-coordinate of the text.
	 * @param targetWidth
	 *            The width to align to, if the text isn't wider itself.
	 * @param maxWidth
	 *            The maximum width of the text. If the text is wider, it will
	 *            be ellipsized.
	 */
	private void drawAlignedText(Canvas canvas, CharSequence text,
			TextPaint paint, float x, float y, int targetWidth, int maxWidth) {
		CharSequence string = text;
		// targetWidth is the natural width and maxWidth the allocated one. Only overflowing text
		// is ellipsized.
		if (targetWidth > maxWidth)
			string = TextUtils.ellipsize(string, paint, maxWidth,
					TextUtils.TruncateAt.END);
		else {
			// Right-to-left text that fits is pushed to the end of its slot. Example: a 60 px text
			// in a 100 px slot moves 40 px right. The direction comes from the text itself, not
			// from gravity.
			if (textDirectionHeuristic.isRtl(text, 0, text.length()))
				x += maxWidth - targetWidth;
		}
		canvas.drawText(string, 0, string.length(), x, y, paint);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
				- getPaddingRight(), getHeight() - getPaddingBottom());
		// Places a block of the content width and the measured total height inside the padded area
		// according to gravity. Rows are then drawn from the top of that block.
		GravityCompat.apply(gravity, contentRect.width(), totalHeight, contentRect,
				containerRect, ViewCompat.getLayoutDirection(this));
		// Keeps text drawn beyond the content from spilling into the padding.
		canvas.clipRect(contentRect);

		float x, y = containerRect.top;
		boolean needVspace = false;

		int[] state = getDrawableState();
		for (int row = 0; row < rowCount; row++) {
			if (isRowVisible(row)) {
				int textColor = getTextColor(state, row);
				int hintColor = getHintColor(state, row);
				TextPaint paint = getPaint(row);
				paint.drawableState = state;

				x = containerRect.left;

				int rowHeight = 0;

				if (needVspace)
					y += verticalSpacing;
				// In single-line mode y moves onto the baseline before drawing. All cells of a row
				// share one paint, so the first cell's baseline applies to the whole row.
				if (!wrapText)
					y += cells[row * columnCount].baseline;

				needVspace = false;

				int columnsVisible = 0;
				for (int i = 0; i < columnCount; i++) {
					Cell cell = cells[row * columnCount + i];
					if (!cell.enabled)
						continue;

					// Spacing goes only between enabled cells, and disabled cells take no room at
					// all.
					if (columnsVisible > 0)
						x += horizontalSpacing;
					columnsVisible++;

					if (!wrapText) {
						// After drawing, the row advances by the descent, so a single-line row
						// steps by its baseline plus its descent.
						rowHeight = Math.max(rowHeight, (int) cell.descent);
						if (cell.text != null) {
							paint.setColor(textColor);
							drawAlignedText(canvas, cell.text, paint, x, y,
									cell.measuredWidth, cell.allocatedWidth);
						} else if (cell.hint != null) {
							paint.setColor(hintColor);
							drawAlignedText(canvas, cell.hint, paint, x, y,
									cell.measuredWidth, cell.allocatedWidth);
						}
					} else if (cell.layout != null) {
						rowHeight = Math.max(rowHeight,
								cell.layout.getHeight());

						canvas.save();
						canvas.translate(x, y);

						// This is the row's shared paint, so its color and state are set just
						// before each layout draws.
						TextPaint p = cell.layout.getPaint();
						p.setColor(cell.text == null ? hintColor : textColor);
						p.drawableState = state;

						cell.layout.draw(canvas);
						canvas.restore();
					}

					// The slot width is consumed even when a cell has no text or layout, keeping
					// the columns of the row aligned.
					x += cell.allocatedWidth;
				}
				// Spacing before the next row is owed only after a row that drew at least one
				// cell.
				if (columnsVisible > 0) {
					needVspace = true;
					y += rowHeight;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		totalHeight = 0;

		// Measure the width of each views
		for (int row = 0; row < rowCount; row++) {
			TextPaint paint = getPaint(row);

			for (int column = 0; column < columnCount; column++) {
				Cell cell = cells[row * columnCount + column];
				// Width is reset on every pass so disabled or empty cells measure zero. Their font
				// height and baseline are still recorded.
				cell.measuredWidth = 0;

				FontMetrics metrics = paint.getFontMetrics();
				cell.height = (int) (metrics.bottom - metrics.top);
				cell.baseline = -metrics.top;
				cell.descent = metrics.descent;

				CharSequence text = cell.text == null ? cell.hint : cell.text;
				if (!cell.enabled || text == null)
					continue;

				cell.measuredWidth = (int) paint.measureText(text, 0,
						text.length());
			}
		}

		// Without an exact width, every used column gets the width of the widest one. Example:
		// used columns of 50 and 80 px with 8 px spacing give 80 * 2 + 8 = 168 px, plus padding.
		// Columns whose widths are all zero are not counted.
		if (widthMode != MeasureSpec.EXACTLY) {
			int maxColumnWidth = 0;
			int usedColumnCount = 0;

			for (int column = 0; column < columnCount; column++) {
				int columnWidth = 0;

				for (int row = 0; row < rowCount; row++)
					columnWidth = Math.max(cells[row * columnCount + column].measuredWidth,
							columnWidth);

				if (columnWidth > 0) {
					maxColumnWidth = Math.max(columnWidth, maxColumnWidth);
					usedColumnCount++;
				}
			}

			int totalWidth = 0;
			if (usedColumnCount > 0)
				totalWidth = maxColumnWidth * usedColumnCount
						+ horizontalSpacing * (usedColumnCount - 1);

			width = Math.max(totalWidth + horizontalPadding,
					getSuggestedMinimumWidth());

			if (widthMode == MeasureSpec.AT_MOST)
				width = Math.min(width, widthSize);
		} else
			width = widthSize;

		Alignment alignment = getLayoutAlignment();

		for (int row = 0; row < rowCount; row++) {
			// Assign columnSize to Views
			int heightPerColumn = 0;
			float totalWeight = 0;
			int columnsVisible = 0;

			for (int column = 0; column < columnCount; column++) {
				Cell cell = cells[row * columnCount + column];
				if (cell.enabled) {
					columnsVisible++;
					totalWeight += cell.weight;
				}
			}

			// Width per unit of weight in this row, after padding and the spacing between enabled
			// cells. Example: 200 px wide, 20 px padding, 10 px spacing and weights 1 and 3 give
			// (200 - 20 - 10) / 4 = 42, so the cells get 42 and 126 px. A row with no enabled cell
			// or a zero total weight gives every cell 0.
			if (columnsVisible > 0 && totalWeight > 0)
				heightPerColumn = (int) ((width - horizontalPadding - horizontalSpacing
						* (columnsVisible - 1)) / totalWeight);
			// Padding and spacing wider than the view would otherwise make the width negative.
			if (heightPerColumn < 0)
				heightPerColumn = 0;

			for (int column = 0; column < columnCount; column++) {
				Cell cell = cells[row * columnCount + column];
				cell.allocatedWidth = cell.enabled ? (int) (heightPerColumn * cell.weight)
						: 0;

				// Layouts are rebuilt at the allocated width on every measure, and the cell height
				// becomes the wrapped height.
				if (wrapText) {
					CharSequence text = cell.text == null ? cell.hint
							: cell.text;
					if (text != null) {
						cell.layout = createLayout(text, getPaint(row),
								alignment, cell.allocatedWidth);
						cell.height = cell.layout.getHeight();
					} else {
						cell.layout = null;
					}
				}
			}
		}

		{
			int visibleCount = 0;

			for (int row = 0; row < rowCount; row++) {
				// Spacing is added before each row that follows a row with an enabled cell,
				// whether or not this row has one. Rows without enabled cells add no height.
				if (visibleCount > 0)
					totalHeight += verticalSpacing;

				visibleCount = 0;
				int maxRowHeight = 0;

				for (int column = 0; column < columnCount; column++) {
					Cell cell = cells[row * columnCount + column];
					if (cell.enabled) {
						visibleCount++;
						maxRowHeight = Math.max(cell.height, maxRowHeight);
					}
				}

				totalHeight += maxRowHeight;
			}

			height = Math.max(totalHeight + verticalPadding,
					getSuggestedMinimumHeight());

			if (heightMode == MeasureSpec.AT_MOST)
				height = Math.min(height, heightSize);
			else if (heightMode == MeasureSpec.EXACTLY)
				height = heightSize;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public void onRtlPropertiesChanged(int layoutDirection) {
		super.onRtlPropertiesChanged(layoutDirection);

		textDirectionHeuristic = getTextDirectionHeuristic();

		if (!suspendChanges) {
			// Only wrapped cells bake the alignment into their layouts. Single-line drawing reads
			// the direction at draw time.
			if (wrapText)
				requestLayout();
			invalidate();
		} else {
			layoutPending = true;
		}
	}

	/**
	 * Sets the text alignment of all the rows.
	 * 
	 * @param gravity
	 *            The alignment.
	 */
	public void setGravity(int gravity) {
		// A missing horizontal or vertical part defaults to START or TOP before comparing, so
		// setting 0 is the same as START | TOP.
		if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			gravity |= Gravity.START;
		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			gravity |= Gravity.TOP;

		if (this.gravity == gravity)
			return;

		this.gravity = gravity;

		if (!suspendChanges) {
			// Gravity is applied at draw time. Only wrapped layouts need rebuilding for the new
			// alignment.
			if (wrapText)
				requestLayout();
			invalidate();
		} else {
			layoutPending = true;
		}
	}

	/**
	 * Sets the hints to display for the cells.
	 * 
	 * @param hints
	 *            The array of hints. Use null to use no hint for an index.
	 */
	public void setHints(CharSequence... hints) {
		// Null or empty input is ignored rather than clearing anything. Otherwise cells past the
		// end of the array lose their hint. Indices are flat and row-major.
		if (hints == null || hints.length == 0)
			return;

		for (int i = 0, il = cells.length; i < il; i++) {
			Cell cell = cells[i];

			if (i < hints.length)
				cell.hint = hints[i];
			else
				cell.hint = null;
			// With space optimization on, this overrides any state set through setCellEnabled.
			if (optimizeSpaceUsage)
				cell.enabled = cell.text != null || cell.hint != null;
		}

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else {
			layoutPending = true;
		}
	}

	/**
	 * Sets the horizontal spacing for all the cells.
	 * 
	 * @param horizontalSpacing
	 *            The spacing.
	 */
	public void setHorizontalSpacing(int horizontalSpacing) {
		if (this.horizontalSpacing == horizontalSpacing)
			return;

		this.horizontalSpacing = horizontalSpacing;

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else
			layoutPending = true;
	}

	/**
	 * Sets the state of the cells without text or hint to invisible to save
	 * screen space.
	 * 
	 * @param optimize
	 *            True to optimize this view, false otherwise.
	 */
	public void setOptimizeSpaceUsage(boolean optimize) {
		if (optimizeSpaceUsage == optimize)
			return;

		// Only stores the flag. Enabled states change at the next text or hint update.
		optimizeSpaceUsage = optimize;

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else
			layoutPending = true;
	}

	/**
	 * Sets the primary text color for all the rows.
	 * 
	 * @param color
	 *            The color to set.
	 */
	public void setPrimaryTextColor(ColorStateList color) {
		// Null is rejected, and an equal list returns without redrawing.
		if (color == null)
			throw new NullPointerException();
		if (color.equals(primaryTextColor))
			return;

		primaryTextColor = color;
		// Deferred color changes set the same flag as layout changes, so resuming triggers a full
		// layout.
		if (!suspendChanges)
			invalidate();
		else
			layoutPending = true;
	}

	/**
	 * Sets the secondary text color for all the rows.
	 * 
	 * @param color
	 *            The color to set.
	 */
	public void setSecondaryTextColor(ColorStateList color) {
		if (color == null)
			throw new NullPointerException();
		if (color.equals(secondaryTextColor))
			return;

		secondaryTextColor = color;
		if (!suspendChanges)
			invalidate();
		else
			layoutPending = true;
	}

	/**
	 * Sets a value indicating whether changes on the control should be
	 * processed or ignored.
	 * 
	 * @param suspend
	 *            True to suspend changes, false otherwise.
	 */
	public void setSuspendChanges(boolean suspend) {
		if (suspendChanges == suspend)
			return;

		suspendChanges = suspend;
		// Resuming flushes all deferred changes as a single layout and redraw. Resuming with
		// nothing deferred does nothing.
		if (!suspendChanges && layoutPending) {
			layoutPending = false;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Sets the text color for all the rows.
	 * 
	 * @param color
	 *            The color to set.
	 */
	public void setTextColor(ColorStateList color) {
		if (color == null)
			throw new NullPointerException();
		// Unlike the single-color setters, there is no equality check, so this always redraws or
		// defers.
		secondaryTextColor = primaryTextColor = color;

		if (!suspendChanges)
			invalidate();
		else
			layoutPending = true;
	}

	/**
	 * Sets the texts to display for the cells.
	 * 
	 * @param texts
	 *            The array of texts. Use null to use no text for an index.
	 */
	public void setTexts(CharSequence... texts) {
		if (texts == null || texts.length == 0)
			return;

		for (int i = 0, il = cells.length; i < il; i++) {
			Cell cell = cells[i];

			if (i < texts.length)
				cell.text = texts[i];
			else
				cell.text = null;
			if (optimizeSpaceUsage)
				cell.enabled = cell.text != null || cell.hint != null;
		}

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else {
			layoutPending = true;
		}
	}

	/**
	 * Sets the vertical spacing for all the cells.
	 * 
	 * @param verticalSpacing
	 *            The spacing.
	 */
	public void setVerticalSpacing(int verticalSpacing) {
		if (this.verticalSpacing == verticalSpacing)
			return;

		this.verticalSpacing = verticalSpacing;

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else
			layoutPending = true;
	}

	/**
	 * Sets the weight of all the cells in the underlying view.
	 * 
	 * @param weightResource
	 *            The weight array resource.
	 */
	public void setWeights(int weightResource) {
		setWeights(ResourceUtils.getFloatArray(getResources(), weightResource));
	}

	/**
	 * Sets the weight of all the cells in the underlying view.
	 * 
	 * @param weights
	 *            A set of weights. Null or empty arrays are ignored; cells
	 *            beyond the array keep their weight.
	 */
	public void setWeights(float... weights) {
		if (weights == null || weights.length == 0)
			return;

		for (int i = 0, il = cells.length; i < il; i++) {
			Cell cell = cells[i];
			if (i < weights.length)
				cell.weight = weights[i];
		}
		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else
			layoutPending = true;
	}

	/**
	 * Sets whether a cell is shown.
	 */
	public void setCellEnabled(final boolean value, int index) {
		// index is a flat row-major cell index. An index out of range throws
		// ArrayIndexOutOfBoundsException.
		Cell cell = cells[index];
		if (cell.enabled == value)
			return;

		cell.enabled = value;

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else {
			layoutPending = true;
		}
	}

	/**
	 * Sets the text to display by a cell.
	 * 
	 * @param resid
	 *            The resource identifier of the text to display.
	 * @param index
	 *            The cell number.
	 */
	public void setText(int resid, int index) {
		setText(getResources().getText(resid), index);
	}

	/**
	 * Sets the text to display by a cell.
	 * 
	 * @param text
	 *            The text to display. Can be null.
	 * @param index
	 *            The cell number.
	 */
	public void setText(CharSequence text, int index) {
		Cell cell = cells[index];

		// Compares content, so an equal text in a different instance causes no relayout.
		if (TextUtils.equals(cell.text, text))
			return;

		cell.text = text;
		if (optimizeSpaceUsage)
			cell.enabled = cell.text != null || cell.hint != null;

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else
			layoutPending = true;
	}

	/**
	 * Sets the texts to display for the cells.
	 * 
	 * @param resid
	 *            The resource identifier of the texts array.
	 */
	public void setTexts(int resid) {
		setTexts(getResources().getTextArray(resid));
	}

	/**
	 * Clears all the texts.
	 */
	public void clearTexts() {
		for (Cell cell : cells) {
			cell.text = null;
			// Cleared cells stay visible only if they still have a hint.
			if (optimizeSpaceUsage)
				cell.enabled = cell.hint != null;
		}

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else {
			layoutPending = true;
		}
	}

	/**
	 * Sets a value indicating whether each cell's text should be wrapped as
	 * soon as the available space is filled.
	 * 
	 * @param value
	 *            True to set the wrapping mode, false otherwise.
	 */
	public void setWrapText(boolean value) {
		if (wrapText == value)
			return;

		wrapText = value;

		if (!suspendChanges) {
			requestLayout();
			invalidate();
		} else
			layoutPending = true;
	}

	/**
	 * Gets the number of columns.
	 * 
	 * @return The column count.
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Gets the alignment of all the cells.
	 * 
	 * @return The alignment.
	 */
	public int getGravity() {
		return gravity;
	}

	/**
	 * Gets the space between columns.
	 * 
	 * @return The space.
	 */
	public int getHorizontalSpacing() {
		return horizontalSpacing;
	}

	/**
	 * Gets the color used by the primary texts.
	 * 
	 * @return The primary text color.
	 */
	public ColorStateList getPrimaryTextColor() {
		return primaryTextColor;
	}

	/**
	 * Gets the number of rows.
	 * 
	 * @return The row count.
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Gets the color used by the secondary texts.
	 * 
	 * @return The secondary text color.
	 */
	public ColorStateList getSecondaryTextColor() {
		return secondaryTextColor;
	}

	/**
	 * Gets the total number of texts managed by this instance.
	 * 
	 * @return The text count.
	 */
	public int getTextCount() {
		// Rows times columns, including disabled cells.
		return cells.length;
	}

	/**
	 * Gets the space between rows.
	 * 
	 * @return The space.
	 */
	public int getVerticalSpacing() {
		return verticalSpacing;
	}
}
