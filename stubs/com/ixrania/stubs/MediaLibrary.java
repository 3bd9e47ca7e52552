package com.ixrania.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Host stand-in for Android's media library (the media provider, authority "media"), which
 * Robolectric lacks. Its rows are the audio files of the SD card as they are when it starts, and
 * the files the media scanner adds; it answers queries on its audio table
 * (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) and deletes rows, by the DATA column.
 */
public class MediaLibrary extends ContentProvider {
	private static final String AUDIO = "audio";
	private SQLiteDatabase mDatabase;

	@Override
	public boolean onCreate() {
		mDatabase = SQLiteDatabase.create(null);
		mDatabase.execSQL("CREATE TABLE " + AUDIO + " (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY, "
				+ MediaStore.MediaColumns.DATA + " TEXT UNIQUE)");
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			addAudioFiles(Environment.getExternalStorageDirectory());
		return true;
	}

	private void addAudioFiles(File directory) {
		File[] files = directory.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				addAudioFiles(file);
			else if (file.getName().toLowerCase().matches(".*\\.(mp3|wav|ogg|m4a|flac)")) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDatabase.query(AUDIO, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** A file scanned again replaces its row. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDatabase.insertWithOnConflict(AUDIO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDatabase.delete(AUDIO, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDatabase.update(AUDIO, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
