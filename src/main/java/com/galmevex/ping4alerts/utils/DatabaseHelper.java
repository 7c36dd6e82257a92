/*
 * Manages the app's ORMLite-backed SQLite database: it seeds the database file from a bundled
 * asset when none exists, applies SQL migration scripts from the assets folder, creates entity
 * tables, and hands out DAOs and raw query cursors. The constructor runs initialize right after
 * the superclass is set up, so seeding and table creation happen before any caller can reach the
 * DAOs. Schema version is tracked twice. SQLiteOpenHelper keeps its own version and uses it to
 * drive onCreate and onUpgrade. An integer in the default SharedPreferences is read by initialize
 * and written by several methods. The DAO getters create each DAO on first use, and the cursor and
 * delete methods go through those getters.
 */
package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.P4D.uxActivity.R;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galmevex.ping4alerts.data.AgencyInfo;
import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.data.AlertInfoDao;
import com.galmevex.ping4alerts.data.AnonymousTipInfo;
import com.galmevex.ping4alerts.data.GeometryInfo;
import com.galmevex.ping4alerts.data.SavedItem;
import com.galmevex.ping4alerts.data.WatchLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final Logger log = LoggerFactory.getLogger(DatabaseHelper.class);
    static final String DATABASE_NAME = "ping4alerts.db";
    private static final String TMP_DATABASE_NAME = "ping4alerts_tmp.db";
    /**
     * Passed to SQLiteOpenHelper and written to preferences. At 8, createTables creates nothing,
     * and the seed path ends after the v7-to-v8 script.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * Preference key for the app-side copy of the schema version. initialize reads it with a
     * default of 1 when it is absent.
     */
    private static final String SP_KEY_DB_VER = "db_ver";

    /**
     * Each DAO field stays null until its getter first succeeds. A failed lookup leaves it null,
     * so the next call tries again.
     */
    private AlertInfoDao alertInfoDao;
    private Dao<AgencyInfo, Integer> agencyInfoDao;
    private Dao<GeometryInfo, Integer> geometryInfoDao;
    private Dao<AnonymousTipInfo, Integer> anonTipInfoDao;
    private Dao<SavedItem, Integer> savedItemDao;
    private Dao<WatchLocation, Integer> watchLocationDao;

    private Context mContext;

    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;

        // Seeding and table creation run synchronously inside the constructor, so building the
        // helper can copy files and run SQL on the calling thread.
        this.initialize();
    }

    /**
     * SQLiteOpenHelper calls this when it opens a database with no recorded version. Unlike
     * createTables, it also creates the SavedItem table. Creation is if-not-exists, so tables
     * already present in the file are left alone. An SQLException from any step skips the
     * remaining steps, including the version write, and is only printed.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try{
            TableUtils.createTableIfNotExists(connectionSource, SavedItem.class);
            TableUtils.createTableIfNotExists(connectionSource, AlertInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AgencyInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AnonymousTipInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, GeometryInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, WatchLocation.class);

            // Finally update the db version
            updateDbVersion(DATABASE_VERSION);

            // Warms the DAO cache for five of the six entities; the SavedItem DAO is still created
            // lazily.
            this.getAlertInfoDao();
            this.getAgencyInfoDao();
            this.getAnonTipInfoDao();
            this.getGeometryInfoDao();
            this.getWatchLocationDao();
        }
        catch(SQLException e){ e.printStackTrace(); }
    }

    /**
     * Steps one version at a time. runMigration returns the next number even when a script's asset
     * cannot be read, so a failed step does not stall the loop. For example, going from 5 to 8
     * runs the v5_v6, v6_v7 and v7_v8 steps in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        int currVersion = oldVersion;

        while(currVersion < newVersion) {
            currVersion = runMigration(sqLiteDatabase, currVersion);
        }
    }

    /**
     * Applies one version step inside a transaction on the given database and returns currVersion
     * + 1 whatever the outcome. Called with 3, it looks for dbMigration_v3_v4.sql and returns 4.
     */
    public int runMigration(SQLiteDatabase sqLiteDatabase, int currVersion){
        sqLiteDatabase.beginTransaction();

        int newVersion = currVersion + 1;

        // Migration files live in the assets dir, named dbMigration_v<old>_v<new>.sql,
        // with one SQL statement per line.
        String migrationFileName = "dbMigration_v"+currVersion+"_v"+newVersion+".sql";

        // first try and run the migration file.
        try{
            InputStream migrationStream = mContext.getAssets().open(migrationFileName);
            // A missing asset throws IOException, which is caught below. An asset reporting no
            // available bytes is skipped, and the version advances.
            if( migrationStream.available() > 0 ){
                // The probe stream is closed here because migrateDatabase reopens the asset
                // itself.
                migrationStream.close();
                this.migrateDatabase(sqLiteDatabase, migrationFileName );
            }
            else{
                migrationStream.close();
            }
            // The version is bumped only once the migration ran.
            updateDbVersion(newVersion);
            // Marks the transaction for commit. endTransaction in the finally block then commits,
            // or rolls back if this line was never reached.
            sqLiteDatabase.setTransactionSuccessful();
            log.info( "Updated DB version from " + currVersion + " to " + newVersion );
        }
        catch(IOException ie){
            // Failed to migrate. The transaction is rolled back with any statements that ran, and
            // inside onUpgrade so is the version, so the next open tries again.
            log.error("Error trying to migrate the schema from v"+currVersion+" to v"+newVersion+".");
        }
        finally {
            sqLiteDatabase.endTransaction();
        }

        // Returning newVersion even after a caught IOException lets onUpgrade move on to the next
        // step.
        return newVersion;
    }

    /**
     * Copies the live database file byte for byte to a sibling temporary file, runs the asset's
     * statements line by line on the open connection, then deletes the copy. execSQL reports a bad
     * statement with Android's unchecked SQLException. Neither this method nor runMigration
     * catches it, so it propagates and the open transaction is rolled back.
     */
    private void migrateDatabase(SQLiteDatabase sqLiteDatabase, String migFileName) throws IOException {
        // file already exists in the assets folder
        // first copy the current db to a temporary location.
        String currDbPath = sqLiteDatabase.getPath();

        InputStream input = new FileInputStream(currDbPath);
        // The temporary copy sits in the same directory as the database file.
        String tmpDbPath = mContext.getDatabasePath(DATABASE_NAME).getParent() + "/" + TMP_DATABASE_NAME;

        OutputStream output = new FileOutputStream(tmpDbPath);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the copy loop.
        while ((length = input.read(buffer)) > 0){
            output.write(buffer, 0, length);
        }
        // Close the streams
        output.flush();
        output.close();
        input.close();

        // next, execute the migration file.
        InputStream migrationStream = mContext.getAssets().open(migFileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(migrationStream));
        String line;
        while ((line = reader.readLine()) != null) {
            if( line != null && line.length() > 0 ){
                log.info("Executing SQL migrate line: "+line);
                // Each non-empty line goes to execSQL on its own, so a statement split across
                // lines would be sent in pieces.
                sqLiteDatabase.execSQL(line);
            }
        }
        reader.close();
        migrationStream.close();

        // Delete the temp database file.
        File tmpDb = new File(tmpDbPath);
        tmpDb.delete();
    }

    private boolean databaseExists(){
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }

    /**
     * commit writes synchronously, so the value is stored before the method returns.
     */
    private void updateDbVersion(int newVersion){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SP_KEY_DB_VER, newVersion);
        editor.commit();
    }

    /**
     * Seeds a new install by copying the bundled asset database into the app's database path. It
     * then brings the copy to DATABASE_VERSION by running only some of the migration scripts.
     * mkdir creates just the final directory level; if that fails, nothing is copied or migrated.
     */
    private void createInitialDatabase(){
        // Copy our LOCAL database (in assets) into the application database path
        String outFileName = mContext.getDatabasePath(DATABASE_NAME).getPath();
        String dbDir = mContext.getDatabasePath(DATABASE_NAME).getParent();

        File dir = new File(dbDir);
        if(!dir.exists()){
            if(!dir.mkdir()){
                log.warn( "Unable to create database directory" );
                return;
            }
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // Open local db as input stream
            inputStream = mContext.getAssets().open(DATABASE_NAME);

            // Open the empty db as the output stream
            outputStream = new FileOutputStream(outFileName);

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            // Close the streams
            outputStream.flush();

            // Run the migrations starting at v1, v3 and v7
            int currVersion = 1;
            int newVersion = DATABASE_VERSION;
            int currDBVer = currVersion;

            // The switch skips version ranges that have no step run here. Traced from 1: run
            // v1_v2, step to 2, jump to 3, run v3_v4, step to 4, jump to 7, run v7_v8, step to 8
            // and stop.
            while(currDBVer < newVersion) {
                switch(currDBVer){
                    case 2:
                        currDBVer = 3;
                        break;
                    case 4:
                        currDBVer = 7;
                        break;
                }
                // getWritableDatabase opens the copied file through this helper. Depending on the
                // version stored in that file, SQLiteOpenHelper may run onCreate or onUpgrade
                // before this migration runs.
                runMigration(getWritableDatabase(), currDBVer);
                currDBVer++;
            }

            // Finally update the db version
            updateDbVersion(currDBVer);
            // With currDBVer at 8 this creates no tables, since createTables acts only for
            // versions up to 7.
            createTables(currDBVer);
        }
        catch (IOException e) {
            log.error("Error creating database:", e);
        }
        catch (SQLException e) {
            log.error("SQL exception:", e);
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("Error closing the input stream:", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log.error("Error closing the output stream:", e);
                }
            }
        }
    }

    /**
     * Makes sure a database file exists, then re-runs table creation when the stored preference
     * version differs from DATABASE_VERSION. Finally it records DATABASE_VERSION in preferences
     * whatever happened before.
     */
    private void initialize(){
        // do we need to create the initial database
        if(!this.databaseExists()){ // Database does not exist so we create it
            this.createInitialDatabase();
        }

        int currVersion = 1;
        int newVersion = DATABASE_VERSION;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        int currDBVer = preferences.getInt(SP_KEY_DB_VER, currVersion);

        if( currDBVer != DATABASE_VERSION )
        {
            // Both i and currDBVer advance on each pass, so createTables receives every version
            // from the stored one up to 8. With a stored 5, it is called with 5, 6, 7 and 8, and
            // the last call does nothing. A stored value above 8 skips the loop.
            for (int i = currDBVer; i <= DATABASE_VERSION; i++) {
                try {
                    createTables(currDBVer++);
                } catch (SQLException se) {
                    log.error("Error during database initialization:", se);
                    // Stops at the first failure; the version below is still written.
                    break;
                }
            }
        }

        // And finally update the version
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SP_KEY_DB_VER, newVersion);
        editor.commit();
    }

    // Tables are only created for versions up to 7
    private void createTables(int createVersion) throws SQLException {
        // Uses the connectionSource inherited from OrmLiteSqliteOpenHelper. SavedItem is not in
        // this list; among these methods, only onCreate creates its table.
        if (createVersion <= 7) {
            TableUtils.createTableIfNotExists(connectionSource, AlertInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AgencyInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, AnonymousTipInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, GeometryInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, WatchLocation.class);
        }
    }

    // DAO methods
    public Dao<AgencyInfo, Integer> getAgencyInfoDao(){
        if(agencyInfoDao == null) {
            try {
                agencyInfoDao = this.getDao(AgencyInfo.class);
            } catch (SQLException e) {
                log.error("Error getting agency info dao:", e);
            }
        }
        return agencyInfoDao;
    }
    public AlertInfoDao getAlertInfoDao(){
        if(alertInfoDao == null) {
            try {
                // Built directly with the geometry DAO passed in, so getGeometryInfoDao runs first
                // and its result, null included, is handed to the constructor.
                alertInfoDao = new AlertInfoDao(this.getConnectionSource(), this.getGeometryInfoDao());
            } catch (SQLException e) {
                log.error("Error getting alert info dao:", e);
            }
        }
        return alertInfoDao;
    }
    /**
     * Returns a raw Android Cursor over SavedItem rows in ascending TimeSaved order, or null when
     * building or compiling the query fails. The cast expects the Android connection source to
     * compile an AndroidCompiledStatement. The cursor is returned open, so the caller must close
     * it.
     */
    public Cursor getAllSavedItems(){
        Dao<SavedItem, Integer> dao = this.getSavedItemDao();

        QueryBuilder<SavedItem, Integer> queryBuilder = dao.queryBuilder();

        Cursor results = null;
        try{
            queryBuilder.orderBy("TimeSaved", true);

            PreparedQuery<SavedItem> preparedQuery = queryBuilder.prepare();
            AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement)preparedQuery.compile(this.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

            results = compiledStatement.getCursor();
        }
        catch(SQLException e){
            log.error("Error getting all saved items:", e);
        }

        // Forces the cursor to run its query
        if(results != null)
            results.getCount();

        return results;
    }
    /**
     * Follows the getAllSavedItems pattern over WatchLocation rows, ordered by time_saved
     * ascending. The column name is a database string, so it must match the mapped column exactly.
     */
    public Cursor getAllWatchItems(){
        Dao<WatchLocation, Integer> dao = this.getWatchLocationDao();

        QueryBuilder<WatchLocation, Integer> queryBuilder = dao.queryBuilder();

        Cursor results = null;
        try{
            queryBuilder.orderBy("time_saved", true);

            PreparedQuery<WatchLocation> preparedQuery = queryBuilder.prepare();
            AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement)preparedQuery.compile(this.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

            results = compiledStatement.getCursor();
        }
        catch(SQLException e){
            log.error("Error getting all saved items:", e);
        }

        // Forces the cursor to run its query
        if(results != null)
            results.getCount();

        return results;
    }

    public Dao<AnonymousTipInfo, Integer> getAnonTipInfoDao(){
        if(anonTipInfoDao == null) {
            try {
                anonTipInfoDao = this.getDao(AnonymousTipInfo.class);
            } catch (SQLException e) {
                log.error("Error getting anon tip info dao:", e);
            }
        }
        return anonTipInfoDao;
    }
    public Dao<GeometryInfo, Integer> getGeometryInfoDao(){
        if(geometryInfoDao == null) {
            try {
                geometryInfoDao = this.getDao(GeometryInfo.class);
            } catch (SQLException e) {
                log.error("Error getting geometry info dao:", e);
            }
        }
        return geometryInfoDao;
    }
    public Dao<SavedItem, Integer> getSavedItemDao(){
        if(savedItemDao == null) {
            try {
                savedItemDao = this.getDao(SavedItem.class);
            } catch (SQLException e) {
                log.error("Error getting saved item: ", e);
            }
        }
        return savedItemDao;
    }
    /**
     * Returns a cursor over at most 50 undeleted alerts whose end_at is after a cutoff. They are
     * ordered newest timeReceived first, with ties broken by earliest start_at. Unlike the other
     * cursor methods, it does not call getCount, so the query runs on the caller's first access.
     * It returns null when building the query fails.
     */
    public Cursor getValidAlerts(){
        Dao<AlertInfo, Integer> dao = this.getAlertInfoDao();
        QueryBuilder<AlertInfo, Integer> queryBuilder = dao.queryBuilder();


        // query for all alerts that aren't older than configured amount of days
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The retention period is stored as a string preference and parsed here. A non-numeric
        // value throws NumberFormatException, which this method does not catch.
        Integer expiredAlertsInDays = Integer.parseInt(preferences.getString(mContext.getString(R.string.expired_alerts_key),mContext.getString(R.string.expired_alerts_default_value)));

        Cursor results = null;
        try{
            // The cutoff is in epoch seconds, so end_at is compared as seconds. For example, with
            // 7 days, 7 × 86,400,000 = 604,800,000 ms is subtracted from now. Dividing by 1000
            // then gives the current time in seconds minus 604,800.
            Long pastDateLong = (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(expiredAlertsInDays)) / 1000;
            queryBuilder.where()
                    .eq("deleted", false)
                    .and()
                    .gt("end_at", pastDateLong);
            queryBuilder.orderBy("timeReceived", false);
            queryBuilder.orderBy("start_at", true);

            queryBuilder.limit(50L);


            PreparedQuery<AlertInfo> preparedQuery = queryBuilder.prepare();
            AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement)preparedQuery.compile(this.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);

            results = compiledStatement.getCursor();
        }
        catch(SQLException e){
            log.error("Error getting all the alerts:", e);
        }

        return results;
    }
    public Dao<WatchLocation, Integer> getWatchLocationDao(){
        if(watchLocationDao == null) {
            try {
                watchLocationDao = this.getDao(WatchLocation.class);
            } catch (SQLException e) {
                log.error("Error getting watched location: ", e);
            }
        }
        return watchLocationDao;
    }

    /**
     * Looks up the stored row, by id when the alert has a nonzero id. Otherwise it uses ORMLite's
     * match on the alert's fields that are not at their default values. It deletes only the first
     * match and returns the count from delete, or 0 when nothing matched or a query failed.
     */
    public int deleteAlert(AlertInfo alert){
        AlertInfo dbAlert = null;

        int deleteCount = 0;
        try{
            if(alert.get_id() != 0)
                dbAlert = this.getAlertInfoDao().queryForId(alert.get_id());
            else{
                List<AlertInfo> dbAlerts = this.getAlertInfoDao().queryForMatchingArgs(alert);
                if(dbAlerts.size() > 0)
                    dbAlert = dbAlerts.get(0);
            }

            if(dbAlert != null)
                deleteCount = this.getAlertInfoDao().delete(dbAlert);
        }
        catch(SQLException e){
            log.error("Error trying to delete: "+alert.getTitle()+" - "+ alert.getAgency().getName());
        }

        return deleteCount;
    }

    /**
     * Follows the deleteAlert lookup-then-delete rules for SavedItem: an id of 0 falls back to
     * field matching, and only the first match is deleted.
     */
    public int deleteSavedItem(SavedItem item){
        SavedItem dbItem = null;

        int deleteCount = 0;
        try{
            if(item.get_id() != 0)
                dbItem = this.getSavedItemDao().queryForId(item.get_id());
            else{
                List<SavedItem> dbItems = this.getSavedItemDao().queryForMatchingArgs(item);
                if(dbItems.size() > 0)
                    dbItem = dbItems.get(0);
            }

            if(dbItem != null)
                deleteCount = this.getSavedItemDao().delete(dbItem);
        }
        catch(SQLException e){
            log.error("Error trying to delete SavedItem: "+item.getTitle()+" - "+ item.getSubTitle());
        }

        return deleteCount;
    }
}
