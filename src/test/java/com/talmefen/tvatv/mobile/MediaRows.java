/*
 * Keeps media rows in memory as two parallel lists, filled by insert and read back by query and
 * openFile. Insert copies the given values, adds a cache-file path when DATA is absent, and gives
 * the row an _ID equal to its one-based position. Query treats a Uri ending in digits as a single
 * row by that id, and any other Uri as a table whose inserted rows it returns. OpenFile opens the
 * file that a row's DATA names. Getting a type, deleting and updating do nothing.
 */
package com.talmefen.tvatv.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for Android's media provider, which Robolectric lacks: rows in memory, files in the
 * cache. A query of a table gives the rows inserted under it, a query of a row's Uri that row.
 */
public class MediaRows extends ContentProvider {
	/**
	 * Index i of uris and rows describes the row with id i + 1, so both lists must grow together.
	 */
	final List<Uri> uris = new ArrayList<>();
	final List<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		ContentValues r = new ContentValues(v);
		// The default path uses the row's zero-based index, so the first row gets "media0" in the
		// cache directory while its id is 1.
		if (!r.containsKey(MediaStore.MediaColumns.DATA))
			r.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(), "media" + rows.size()).getPath());
		r.put(MediaStore.MediaColumns._ID, rows.size() + 1);
		uris.add(uri);
		rows.add(r);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
		// A Uri such as ".../media/3" selects only the row with id 3; ".../media" selects every
		// row inserted under exactly that Uri.
		boolean oneRow = uri.getLastPathSegment().matches("\\d+");
		MatrixCursor c = new MatrixCursor(cols);
		for (int i = 0; i < rows.size(); i++) {
			if (oneRow ? ContentUris.parseId(uri) != i + 1 : !uris.get(i).equals(uri))
				continue;
			// Columns the row lacks come back as null.
			Object[] r = new Object[cols.length];
			for (int k = 0; k < cols.length; k++)
				r[k] = rows.get(i).get(cols[k]);
			c.addRow(r);
		}
		return c;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Ids start at 1, so the list index is id - 1; an id with no row throws
		// IndexOutOfBoundsException before any file is opened.
		File f = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String sel, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues v, String sel, String[] args) {
		return 0;
	}
}
