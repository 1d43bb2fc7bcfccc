/*
 * Declares callbacks a database helper can hand off to: a create pair and an upgrade pair, each
 * given the SQLiteDatabase and a log label, with the first hook of each pair returning a boolean.
 */
package fm.qingting.sdk.db;

import android.database.sqlite.SQLiteDatabase;

public interface IDBHelperDelegate {
	
	public boolean onCreate(SQLiteDatabase db, String logMeta); 
	
	public void onCreateComplete(SQLiteDatabase db, String logMeta); 
	
	public boolean onUpgrade(SQLiteDatabase db, String logMeta, int oldVersion, int newVersion); 
	
	public void onUpgradeComplete(SQLiteDatabase db, String logMeta, int oldVersion, int newVersion); 

}
