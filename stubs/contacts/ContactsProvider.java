/* Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric lacks: see README, stubs/. */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers phone_lookup/NUMBER with the contacts whose number matches (_id, display_name, photo_uri)
 * and data/ID with that phone row (data1 the number, data2 its type), from the rows added.
 */
public class ContactsProvider extends ContentProvider {
	private static final List<String> COLUMNS = List.of("_id", "display_name", "photo_uri", "data1", "data2");
	private final List<Object[]> rows = new ArrayList<Object[]>();

	/** Adds a contact with one phone number; returns the phone row's uri, as the picker hands it back. */
	public Uri add(String name, String number, int type, String photoUri) {
		long id = rows.size() + 1;
		rows.add(new Object[] { id, name, photoUri, number, type });
		return Uri.parse("content://com.android.contacts/data/" + id);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : rows) {
			boolean match = path.size() == 2 && (path.get(0).equals("phone_lookup") ? digits(row[3]).equals(digits(path.get(1)))
					: path.get(0).equals("data") && row[0].toString().equals(path.get(1)));
			if (!match)
				continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				int column = COLUMNS.indexOf(projection[i]);
				values[i] = column < 0 ? null : row[column];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private static String digits(Object number) {
		return number.toString().replaceAll("[^0-9+*#]", "");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
