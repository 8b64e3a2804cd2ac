/*
 * Provides one shared SQLiteOpenHelper that makes sure the prebuilt database file shipped in the
 * app's assets is present in the app's databases directory. getInstance sets the file path, builds
 * the single instance and runs createDatabase. createDatabase checks whether the file opens and
 * holds a chapters table, and copies the asset over it when either check fails or when onUpgrade
 * has set a flag. The schema is never built in code, which is why onCreate is empty.
 */
package com.welrotor.japanese_grammar.database.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChapterOpenHelper extends SQLiteOpenHelper {
    
	private static final String DB_NAME = "chapters.sqlite";
	/**
	 * Raising this number makes the first open in createDatabase call onUpgrade for an existing
	 * file, which causes the asset to be copied again.
	 */
	private static final int DB_VERSION = 2;	
	private static String DB_PATH;
	private static ChapterOpenHelper _instance;
    
	private final Context _context;
	/**
	 * Set by onUpgrade during the open in createDatabase and read right after it in the same
	 * method.
	 */
	private boolean _needUpgrade = false;
		
    private ChapterOpenHelper(Context context) {
    	super(context, DB_NAME, null, DB_VERSION);
    	this._context = context;
    }

    public static ChapterOpenHelper getInstance(Context context) {
    	if(_instance == null) {
    		// The path is the parent of the files directory plus "databases/", and it must be set
    		// before createDatabase and checkDatabase use it.
    		ChapterOpenHelper.DB_PATH = context.getFilesDir().getParentFile().getPath() + "/databases/";
    		_instance = new ChapterOpenHelper(context);
    		try {
				_instance.createDatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	//Clear saved scroll positions
    	SharedPreferences prefs = context.getSharedPreferences("scrollPrefs", Context.MODE_PRIVATE);
    	// This runs on every call, not just the first, so each caller wipes all saved scroll
    	// positions.
    	prefs.edit().clear().commit();
    	
		return _instance;
    }
    
    private void createDatabase() throws IOException {
		SQLiteDatabase db;
    	boolean dbExist = checkDatabase();
		// Opening through the helper creates an empty file if none exists, because onCreate adds
		// nothing. It calls onUpgrade if the stored version is older, so the table check below
		// catches a missing or blank file.
		db = getReadableDatabase();
    	Cursor c = db.rawQuery("SELECT name FROM sqlite_master where type='table' AND name ='chapters'", null);
    	boolean dbEmpty = !c.moveToFirst();
    	c.close();
    	db.close();
    	if(dbEmpty) {
    		Log.w("ChapterOpenHelper", "DB found but empty - deleting so we can recreate!");
    		this._context.deleteDatabase(DB_NAME);
    		dbExist = false;
    	}
    	
    	if(!dbExist || _needUpgrade){
    		try {
        		copyDatabase();
        	} catch(IOException e) {
        		e.printStackTrace();
        		// A failed copy becomes an Error, so the app stops instead of running without
        		// data.
        		throw new Error("Error copying database");
        	}
    		db = getReadableDatabase();
    		// Stamping the copied file with DB_VERSION stops later opens from calling onUpgrade
    		// again.
    		db.setVersion(DB_VERSION);	   			    	
    	}
    	
    }
    
    @Override
    public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Keeps the file in rollback-journal mode rather than write-ahead logging.
		db.disableWriteAheadLogging();
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	private boolean checkDatabase(){
    	SQLiteDatabase checkDB = null;
    	try {
    		// Opens the file directly, bypassing the helper, so no empty file is created and no
    		// upgrade runs; a failed open counts as absent.
    		checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	} catch (SQLiteException e){
    		//Database doesn't exist
    	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	return checkDB != null;
    }
    
    private void copyDatabase() throws IOException{
    	InputStream dbInputStream = _context.getAssets().open(DB_NAME);
    	String outFileName = DB_PATH + DB_NAME;
    	OutputStream dbOutputStream = new FileOutputStream(outFileName);
    	try {
    		byte[] buffer = new byte[1024];
        	int length;
        	// Copies in 1024-byte chunks until read reports no more bytes.
        	while ((length = dbInputStream.read(buffer))>0){
        		dbOutputStream.write(buffer, 0, length);
        	}
        	dbOutputStream.flush();
    	} finally {
    		dbOutputStream.close();
    		dbInputStream.close();			
    	}
    	
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only records the need; the actual copy happens back in createDatabase.
		this._needUpgrade = true;
	}

}
