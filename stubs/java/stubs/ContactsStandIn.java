// Stand-in for the phone's contacts provider (authority com.android.contacts), the host's part for
// the contact pickers of MyCareActivity and MedicineActivity. It answers a picked contact's uri
// (content://com.android.contacts/contacts/<id>: _id, display_name, has_phone_number) and the
// phone query (content://com.android.contacts/data/phones with "contact_id=<id>": _id,
// contact_id, display_name, data1 = number) from its own rows. Contact 3 has no phone number.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsStandIn extends ContentProvider {
	// id, name, phone number (null: none)
	private static final Object[][] ROWS = { { 1, "张伟", "13800138001" },
			{ 2, "王芳", "13912345678" }, { 3, "李娜", null } };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Projection, sort order and any selection beyond contact_id are ignored here, unlike the
		// real contacts provider, which applies them.
		String path = uri.getPath();
		if (path.startsWith("/contacts/")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			for (Object[] row : ROWS)
				if (row[0].toString().equals(uri.getLastPathSegment()))
					c.addRow(new Object[] { row[0], row[1], row[2] == null ? 0 : 1 });
			return c;
		}
		if (path.equals("/data/phones")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id", "display_name", "data1" });
			Matcher m = Pattern.compile("contact_id\\s*=\\s*(\\d+)").matcher(selection == null ? "" : selection);
			String id = m.find() ? m.group(1) : null;
			for (Object[] row : ROWS)
				if (row[2] != null && (id == null || row[0].toString().equals(id)))
					c.addRow(new Object[] { row[0], row[0], row[1], row[2] });
			return c;
		}
		return null;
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
