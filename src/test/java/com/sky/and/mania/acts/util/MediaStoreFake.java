package com.sky.and.mania.acts.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store as the gallery screens query it (authority "media": _id, title, _data of the pictures on the
 * device, newest first; one picture by its content Uri); a test puts the pictures it took with add().
 */
public class MediaStoreFake extends ContentProvider {
	/**
	 * Static, so it is shared by every test in the JVM; install() empties it so no test sees
	 * another's pictures.
	 */
	private static final List<File> pictures=new ArrayList<File>();

	/** Registers the media store with no pictures. */
	public static void install() {
		pictures.clear();
		Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
	}
	/** A picture taken on the device; returns its content Uri, as a picker hands it back. */
	public static Uri add(File f) {
		pictures.add(f);
		// The id is the list size right after the add, so the first picture is 1, the same _id
		// that query() gives it.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(pictures.size()));
	}

	@Override public boolean onCreate() { return true; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c=new MatrixCursor(projection);
		String one=uri.getLastPathSegment();
		// Counting down lists the newest first, whatever sort is asked for; selection, args and
		// sort are not used.
		for(int id=pictures.size(); id>0; id--) {
			// A numeric last segment keeps only the picture with that id, so an id never added
			// gives an empty cursor. Any other Uri lists them all.
			if(one!=null && one.matches("[0-9]+") && Integer.parseInt(one)!=id) continue;
			File f=pictures.get(id-1);
			Object[] row=new Object[projection.length];
			for(int j=0; j<projection.length; j++) {
				// A column other than _id, title or _data stays null in the row.
				if(projection[j].equals(MediaStore.Images.Media._ID)) row[j]=String.valueOf(id);
				else if(projection[j].equals(MediaStore.Images.Media.TITLE)) row[j]=f.getName();
				else if(projection[j].equals(MediaStore.Images.Media.DATA)) row[j]=f.getAbsolutePath();
			}
			c.addRow(row);
		}
		return c;
	}
	@Override public String getType(Uri uri) { return "image/png"; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
