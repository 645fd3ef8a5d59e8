/*
 * Opens the local SQLite store at schema version 5. onCreate builds every table, is_send column
 * included, and onUpgrade adds the tables and column that a lower stored version lacks. Both
 * methods print and swallow any SQL error. A failing statement skips the rest of its block, and
 * the exception never reaches SQLiteOpenHelper.
 */
package lde;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LdeDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * the added padding
	 */
	final static byte[] paddingBlock = new byte[] { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00};

	/**
	 * Constructor for databaseHelper
	 * @param context
	 *            The application context
	 * @param name
	 *            the database name
	 */
	public LdeDatabaseHelper(final Context context, final String name) {
		// Version 5 is the schema onCreate builds; a database stored at a lower version makes
		// SQLiteOpenHelper call onUpgrade, and null selects the default cursor factory.
		super(context, name, null, 5);
	}

	@Override
public final void onCreate(SQLiteDatabase db) {
	try {
		String createEnvironment = "CREATE TABLE environment_container (cmsmpaid BLOB, lde_initialized String NOT NULL, remoteurl TEXT " +
      		", mpafgp TEXT " +
      		", mobilepin_base TEXT " +
      		", alcd TEXT " +
      		", mobilekey_conf BLOB " +
      		", mobilekey_mac BLOB " +
      		", mno TEXT " +
      		", latitude DOUBLE " +
      		", longitude DOUBLE " +
      		", wspname TEXT " +
      		"); ";
		db.execSQL(createEnvironment
        );
		db.execSQL("CREATE TABLE card_profiles_list (card_id TEXT, card_hash TEXT, cardstate TEXT, card_data BLOB , atc BLOB); ");
		db.execSQL("CREATE TABLE suk_list (suk_id TEXT, suk_info BLOB, suk_cl_umd BLOB, suk_cl_md BLOB, suk_rp_umd BLOB, " +
        "suk_rp_md BLOB, idn BLOB, atc BLOB, hash TEXT, internal_counter INTEGER PRIMARY KEY AUTOINCREMENT ); ");
		db.execSQL("CREATE TABLE card_transaction_list (card_id TEXT, time_stamp INTEGER, trans_log BLOB, is_send INTEGER ); ");
		db.execSQL("CREATE TABLE default_cards_list (default_cl TEXT, default_rp TEXT ); ");
		// Rows inserted without a count get -1.
		db.execSQL("CREATE TABLE max_suk_count (card_hash TEXT, suk_count INTEGER DEFAULT -1 ); ");
		db.execSQL("CREATE TABLE card_status_list (card_id TEXT, card_statu INTEGER); ");
		db.execSQL("CREATE TABLE device_fingerprint_list (device_fingerprint BLOB);");
		db.execSQL("CREATE TABLE key_count_report_list (card_id TEXT, key_count_report INTEGER); ");

		return;
	} catch (Exception e) {
		e.printStackTrace();
	}	
	return;
}

@Override
public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	try {
		// The checks are independent and cumulative: a version 1 database gets all four changes in
		// order, while a version 3 one gets only key_count_report_list and the is_send column.
		if (oldVersion < 2) {
			db.execSQL("CREATE TABLE default_cards_list (default_cl TEXT, default_rp TEXT ); ");
		}
		if (oldVersion < 3) {
			db.execSQL("CREATE TABLE device_fingerprint_list (device_fingerprint BLOB);");
		}
		if (oldVersion < 4) {
			db.execSQL("CREATE TABLE key_count_report_list (card_id TEXT, key_count_report INTEGER); ");
		}
		if (oldVersion < 5) {
			// Add 'is_send' column to card_transaction_list table
			db.execSQL("ALTER TABLE card_transaction_list ADD COLUMN is_send INTEGER DEFAULT 0");
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}
}
