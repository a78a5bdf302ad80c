/*
 * Copies the SQLite database bundled in assets into the app's database directory and opens it.
 * createDataBase recopies when the file is missing or when the app's version code differs from the
 * one saved in default shared preferences after the last copy, so each app update replaces the
 * local file. onCreate and onUpgrade stay empty because the schema comes from the copied file.
 * openDataBase opens the copy read-write, and close releases it.
 */
package com.brimevik.tricks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DbOpenHelper extends SQLiteOpenHelper{
	 
	    //Directory the bundled database is copied into: the one SQLiteOpenHelper opens DB_NAME in.
	    private static String DB_PATH = ""; 
	    
	    
	    /**
	     * Source asset name; it is the same whichever DB_NAME is chosen.
	     */
	    private static String ASSETS_DB_NAME="data.sqlite";
	    /**
	     * Evaluated once, when the class loads.
	     */
	    private static String DB_NAME= Utils.checkExternalMedia()?"dataex.sqlite":"data.sqlite"; 
	       
	    private SQLiteDatabase myDataBase; 
	 
	    private final Context myContext;
	 
	    /**
	     * Constructor
	     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	     * @param context
	     */
	    public DbOpenHelper(Context context) {
	    		// The version stays 1, so refreshing relies on versionCode rather than onUpgrade.
	    		super(context, DB_NAME, null, 1);
	        // DB_PATH is static, so every construction overwrites it.
	        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	        
	        this.myContext = context;
	 
	    }	
	 
	  public void createDataBase() { 
	  	// Stays 0 if the package lookup fails.
	  	int versionCode = 0;
	  	try {
				versionCode = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionCode;
			} catch (Exception e) {}
	  	
	  	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(myContext);
	  	// 0 when nothing has been stored yet.
	  	int currentDBVersionCode = sharedPref.getInt("currentDBVersionCode", 0);
	  	boolean dbExist = checkDataBase();
	 
      // Example: stored 3, app 4 means a copy is made and 4 is saved afterwards.
      if(!dbExist||(currentDBVersionCode!=versionCode)){ 
	         
        try { 
         	copyDataBase(); 
         	SharedPreferences.Editor editor = sharedPref.edit();
         	editor.putInt("currentDBVersionCode",versionCode);
         	// Saved only after a successful copy, so a failed copy is retried on the next call.
         	editor.commit();
     	} catch (IOException e) { 
         	e.printStackTrace();
         	// Wraps the IOException in an unchecked Error, which ends the caller's flow.
         	throw new Error("Error copying database: "+e.getMessage()); 
     	} 
	
      } 
  	} 
	
    /**
     * Copies the database bundled in the assets into DB_PATH.
     * @throws IOException
     */
 private void copyDataBase() throws IOException{ 
	         
     	InputStream myInput = myContext.getAssets().open(ASSETS_DB_NAME); 
	         
     	File saveDir = new File(DB_PATH); 
     	// Needed on a first run, before the database directory exists.
     	if (!saveDir.exists()){ 
     		saveDir.mkdirs(); 
     	} 
	         
     	 String outFileName = DB_PATH + DB_NAME; 
	         
     	 // FileOutputStream truncates an existing file, so an old copy is fully replaced.
     	 OutputStream myOutput = new FileOutputStream(outFileName); 
	         
     	 byte[] buffer = new byte[1024]; 
     	 int length; 
  	     // read returns -1 at the end of the asset, which stops the loop.
  	     while ((length = myInput.read(buffer))>0){ 
  	   	   myOutput.write(buffer, 0, length); 
  	      } 
	 
  	     myOutput.flush(); 
  	     myOutput.close(); 
  	     myInput.close(); 
  	 } 
	 
  	 private boolean checkDataBase(){ 
	        

  	 	// Checks only that the file exists, not that it is a valid database.
  	 	File dbFile = new File(DB_PATH + DB_NAME);
    	return dbFile.exists(); 
  	 } 
	 
	 private boolean isDatabaseExist(){
		 	 SQLiteDatabase checkDB = null;
		        
		 	 try{ 
		     	// Opening read-only tests whether the file is a readable database; a failure
		     	// leaves checkDB null.
		     	checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME,null, SQLiteDatabase.OPEN_READONLY); 
		 	 } catch(SQLiteException e){} 
	        
		 	 if (checkDB != null){
		 		 checkDB.close(); 
		 	 }
		 	 return checkDB != null; 
	  }
	   
    public SQLiteDatabase openDataBase() throws SQLException{ 
	         
    	// Opens by path directly, bypassing SQLiteOpenHelper; kept in myDataBase so that close can
    	// release it.
    	myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE); 
	        
    	return myDataBase; 
	 
   } 
    
    @Override
    public synchronized void close() { 
	        
     	// Null when openDataBase was never called.
     	if(myDataBase != null) 
     		myDataBase.close(); 
	       
     	super.close(); 
	 
	} 

	@Override
	public void onCreate(SQLiteDatabase db) {}
	 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
