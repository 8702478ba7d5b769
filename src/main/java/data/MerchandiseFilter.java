package data;

import android.content.Context;
import android.database.DatabaseUtils;

import java.io.File;

import content.ProfileSettings;
import content.SettingsStore;

/**
 * The merchandise list layout with the photo of each row: the file named by the field the
 * profile sets for photos, in the merchandise photo folder, which is watched for changes.
 */
public final class MerchandiseFilter extends TableSpec {

	private final String photoField;
	private final File photoDir;

	public MerchandiseFilter(Context context) {
		super("towary");
		final TableSpec layout = new SettingsStore(context).forTable("towary");
		columns = layout.columns;
		searchColumns = layout.searchColumns;
		groupColumn = layout.groupColumn;
		sortOrder = layout.sortOrder;
		sortDirection = layout.sortDirection;
		matchMode = layout.matchMode;
		displayMode = layout.displayMode;
		photoField = new ProfileSettings(context).getMerchPhotoField();
		photoDir = context.getExternalFilesDir("photos/merchandise");
	}

	@Override
	public String getPhotoExpression() {
		if (photoDir == null || photoField == null)
			return "NULL";
		return DatabaseUtils.sqlEscapeString(photoDir.getPath() + File.separator) + " || " +
			photoField + " || '.jpg'";
	}

	@Override
	public String getWatchPath() {
		return photoDir != null ? photoDir.getPath() : null;
	}
}
