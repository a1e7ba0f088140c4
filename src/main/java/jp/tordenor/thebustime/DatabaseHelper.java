/*
 * Gives read-only access to a SQLite database shipped as an app asset, copying it into the app's
 * database path the first time it is needed. openDatabase calls createEmptyDatabase, which probes
 * for the file by trying to open it; if that fails, getReadableDatabase lets SQLiteOpenHelper
 * create the file, and the asset bytes are then written over it. Passing isCopy to the constructor
 * copies the asset up front, replacing whatever file is already there.
 */
package jp.tordenor.thebustime;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper{

	private static final String SRC_DATABASE_NAME = "thebus.sqlite";
	private static final String DATABASE_NAME = "thebus";
	private static final int DATABASE_VERSION = 1;

	private final File databasePath;
	private final Context context;
	private SQLiteDatabase mDataBase;

	public DatabaseHelper(Context context, boolean isCopy) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// Both the copy and every open use this one file in the app's private databases directory.
		databasePath=context.getDatabasePath(DATABASE_NAME);
		if(isCopy){
			try {
				copyDatabase();
			} catch (IOException e) {
			}
		}

	}

	public SQLiteDatabase openDatabase() throws SQLException {
		try {
			createEmptyDatabase();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}
		// Opening without localized collators means no locale setup is done on the copied file.
		mDataBase = SQLiteDatabase.openDatabase(databasePath.toString(), null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		return mDataBase;
	}

	public void createEmptyDatabase() throws IOException {
		boolean dbExist = checkDatabaseExists();
		if (!dbExist) {
			// This creates the database file and its folder, so the FileOutputStream in
			// copyDatabase has somewhere to write.
			getReadableDatabase();
			try {
				copyDatabase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	private boolean checkDatabaseExists() {
		SQLiteDatabase checkDb = null;
		try {
			checkDb = SQLiteDatabase.openDatabase(databasePath.toString(), null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			//データベースはまだ存在していない
		}
		if (checkDb != null) {
			checkDb.close();
		}
		// Only a successful open counts as existing, so any SQLiteException, a damaged file
		// included, leads to a fresh copy.
		return checkDb == null ? false : true;
	}

	private void copyDatabase() throws IOException {
		InputStream input = context.getAssets().open(SRC_DATABASE_NAME);
		OutputStream output = new FileOutputStream(databasePath);
		byte[] buffer = new byte[1024];
		int size;
		// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
		while ((size = input.read(buffer)) > 0) {
			output.write(buffer, 0, size);
		}
		output.flush();
		output.close();
		input.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onOpen(db);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldDb, int newDb) {

		onUpgrade(db, oldDb, newDb);

	}

}
