package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media library (the "media" authority): keeps the rows inserted into it, the DATA file
 * path included, which a device takes from apps targeting below 29 and Robolectric's own provider refuses.
 */
public class MediaLibrary extends ContentProvider
{
	private final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/** Every row, with the columns asked for. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Selection and sort order are ignored, unlike the platform media provider, which filters
		// and sorts.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows)
		{
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
			{
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
