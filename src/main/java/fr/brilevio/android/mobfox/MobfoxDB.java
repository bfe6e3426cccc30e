/*
 * Stores one row of report figures per day in SQLite and reads rows back as MobfoxData objects.
 * One shared instance opens the writable database once and keeps it in bdd, which every query
 * uses. insertData writes a row; because the date column is unique with replace-on-conflict, a
 * second insert for the same day replaces the first. getDataWithDate fetches one day and
 * getLastWeekDatas fetches recent days. Both convert rows through cursorToMobfoxData, whose column
 * indices follow the query projections.
 */
package fr.brilevio.android.mobfox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.brilevio.android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Database to store requested data.
 * 
 */
public class MobfoxDB extends SQLiteOpenHelper {

	private static final String TABLE_MOBFOX = "table_mobfox";
	private static final String COL_STATUS = "Status";
	private static final String COL_DATE = "Date";
	private static final String COL_REQUESTS = "Requests";
	private static final String COL_IMPRESSIONS = "Impressions";
	private static final String COL_CLICKS = "Clicks";
	private static final String COL_EARNINGS = "Earnings";
	private static final String COL_CPM = "Cpm";
	private static final String COL_CPC = "Cpc";

	/** Update me to redo creation of database */
	private static final int VERSION_BDD = 9;
	private static final String NOM_BDD = "data.db";

	/**
	 * UNIQUE(Date) ON CONFLICT REPLACE keeps at most one row per date string; re-inserting a day
	 * deletes the old row and writes the new one.
	 */
	private static final String CREATE_BDD = "CREATE TABLE " + TABLE_MOBFOX
			+ " (" + COL_STATUS + " INTEGER NOT NULL, " + COL_DATE + " TEXT NOT NULL, "
			+ COL_REQUESTS + " INTEGER," + COL_IMPRESSIONS + " INTEGER,"
			+ COL_CLICKS + " INTEGER," + COL_EARNINGS + " REAL," + COL_CPM
			+ " REAL," + COL_CPC + " REAL, UNIQUE(" + COL_DATE + ") ON CONFLICT REPLACE "
			+ ") ";

	/**
	 * Instance to handle methods statically without needing to know the
	 * context.
	 */
	private static MobfoxDB inst = null;
	private SQLiteDatabase bdd;

	/**
	 * Opening the writable database here runs onCreate or onUpgrade when needed. Assigning inst
	 * makes a directly constructed instance the shared one.
	 */
	public MobfoxDB(Context context) {
		super(context, NOM_BDD, null, VERSION_BDD);
		bdd = this.getWritableDatabase();
		inst = this;
	}

	/**
	 * Synchronized so two threads cannot both build an instance; the context is used only on the
	 * first call.
	 */
	public static synchronized MobfoxDB getInst(Context context) {
		if (inst == null) {
			inst = new MobfoxDB(context);
		}
		return inst;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_BDD);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table with every stored day and recreates it empty.
		db.execSQL("DROP TABLE " + TABLE_MOBFOX + ";");
		onCreate(db);
	}

	/**
	 * Opens the writable database again, after close().
	 */
	public void open() {
		// Reassigns bdd, which every query method uses.
		bdd = this.getWritableDatabase();
	}

	public SQLiteDatabase getBDD() {
		return this.bdd;
	}

	/**
	 * Returns the new row id, or -1 if the insert failed, as SQLiteDatabase.insert does. The
	 * status enum is stored as its ordinal.
	 */
	public long insertData(MobfoxData mobfoxData) {

		// Création d'un ContentValues (fonctionne comme une HashMap)
		ContentValues values = new ContentValues();
		// On lui ajoute une valeur associée à une clé (qui est le nom de la
		// colonne dans laquelle se trouve cette valeur)
		values.put(COL_STATUS, mobfoxData.getStatus().ordinal());
		values.put(COL_DATE, mobfoxData.getDate());
		values.put(COL_REQUESTS, mobfoxData.getRequests());
		values.put(COL_IMPRESSIONS, mobfoxData.getImpressions());
		values.put(COL_CLICKS, mobfoxData.getClicks());
		values.put(COL_EARNINGS, mobfoxData.getEarnings());
		values.put(COL_CPM, mobfoxData.getCpm());
		values.put(COL_CPC, mobfoxData.getCpc());
		Log.d("impressions: " + mobfoxData.getImpressions());
		// Insertion de l'objet dans la BDD via le ContentValues
		return bdd.insert(TABLE_MOBFOX, null, values);
	}

	public MobfoxData getDataWithDate(String date) {
		// Récupère dans un Cursor les valeurs correspondant à la date.
		Cursor c = bdd.query(TABLE_MOBFOX, new String[] { COL_STATUS, COL_DATE, COL_REQUESTS,
				COL_IMPRESSIONS, COL_CLICKS, COL_EARNINGS,
				COL_CPM, COL_CPC }, COL_DATE + " LIKE ?",
				new String[] { date }, null, null, null);
		// If no row matches, moveToFirst fails and cursorToMobfoxData returns null because the
		// count is 0.
		c.moveToFirst();
		MobfoxData data = cursorToMobfoxData(c);
		c.close();
		return data;
	}

	/**
	 * To get data of the last week (7 days).
	 * 
	 * @return A list of MobfoxData objects corresponding to the last week's
	 *         data
	 */
	public List<MobfoxData> getLastWeekDatas() {

		List<MobfoxData> mobfoxData = new ArrayList<MobfoxData>();
		Calendar cal = Calendar.getInstance();

		// The day seven days back is the lower bound and is excluded by the strict comparison.
		// Text comparison works because yyyy-MM-dd strings sort in date order.
		cal.add(Calendar.DATE, -7);
		String firstDate = new SimpleDateFormat("yyyy-MM-dd").format(cal
				.getTime());
		Cursor c = bdd.query(TABLE_MOBFOX, new String[] { COL_STATUS, COL_DATE, COL_REQUESTS,
				COL_IMPRESSIONS, COL_CLICKS, COL_EARNINGS,
				COL_CPM, COL_CPC }, COL_DATE + " > \"" + firstDate
				+ "\"", null, null, null, null);
		if (c.moveToFirst()) {
			do {
				mobfoxData.add(cursorToMobfoxData(c));
			} while (c.moveToNext());
		}
		// Ferme le curseur pour libérer les ressources
		c.close();
		return mobfoxData;
	}

	/**
	 * Convertit le curseur en un MobfoxData
	 * 
	 * @param c
	 *            Le curseur contenant les résultats de la requêtes
	 * @return Les données retrouvées
	 */
	private MobfoxData cursorToMobfoxData(Cursor c) {
		// si aucun élément n'a été retourné dans la requête, on renvoie null
		if (c.getCount() == 0)
			return null;

		// Indices 0 to 7 follow the column order of the projections in both queries. The stored
		// ordinal indexes Status.values(), so the order of the Status constants must not change.
		MobfoxData data = new MobfoxData();
		// On lui affecte toutes les infos grâce aux infos contenues dans le
		// Cursor
		data.setStatus(MobfoxData.Status.values()[c.getInt(0)]);
		data.setDate(c.getString(1));
		data.setRequests(c.getInt(2));
		data.setImpressions(c.getInt(3));
		data.setClicks(c.getInt(4));
		data.setEarnings(c.getFloat(5));
		data.setCpm(c.getFloat(6));
		data.setCpc(c.getFloat(7));
		return data;
	}

}
