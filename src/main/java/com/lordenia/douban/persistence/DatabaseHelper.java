/*
 * Stores favorites and pages of photos in a local SQLite database and reads them back. Each query
 * or write method opens a fresh writable connection through the nested SQLiteOpenHelper and keeps
 * it in the shared db field. It does its work through private helpers that take that connection,
 * then closes it before returning, mostly in a finally block. Favorites are split per type into
 * pages of FAV_COUNTS_PER_PAGE rows, and a row's page number is fixed when it is inserted. Photos
 * are cached per album and page, and a page is written only if nothing is stored for it yet.
 * Errors from cursors and statements are rethrown as PersistenceException.
 */
package com.lordenia.douban.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.Foto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Instances of this class provide methods to query, insert and delete data from the database.
 * This implementation uses SQLiteDatabase prepared statements.
 * 
 */
public class DatabaseHelper {
    
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "douban_foto.db";
    /**
     * Raising this makes OpenHelper.onUpgrade run on the next open, which drops and recreates both
     * tables, so every stored favorite and photo is lost.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String FAVORITE_TABLE = "favorite";
    /**
     * The nine placeholders are bound by index in insertFavorite, so the column order here must
     * match bind indexes 1 to 9.
     */
    private static final String INSERT_FAV = "insert into " 
            +FAVORITE_TABLE 
            + " (type, douban_id, douban_url, thumbnail, name, desc, count, created_time, pages) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    private static final String FOTO_TABLE = "foto";
    private static final String INSERT_FOTO = "insert into " + 
       FOTO_TABLE + "(douban_id, url, thumbnail, desc, date, pages, album_id, foto_index) values (?,?,?,?,?,?,?,?)";
    /**
     * Used only when inserting, to derive a new row's page. Rows already stored keep their page
     * even after removals change the counts.
     */
    public static final int FAV_COUNTS_PER_PAGE = 10;
    /**
     * Holds the connection from the most recent open; each public method overwrites it, and
     * closeDatabase closes whichever one it holds.
     */
    private SQLiteDatabase db;
    private Context context;

    /**
     * Only keeps the context; no database is opened until a method needs one.
     */
    public DatabaseHelper(Context context) {
        this.context = context;
    }
    
    /**
     * Does nothing if no method has opened a connection yet.
     */
    public void closeDatabase(){
        if(db != null){
            db.close();
        }
    }

    /**
     * Returns favorites of one type stored on the given page, newest created_time first, or an
     * empty list when none match. The pages column is selected but never read, and each Favorite's
     * type comes from the argument rather than the row.
     */
    public List<Favorite> getFavorites(FavoriteType type, int pages) throws PersistenceException {
        OpenHelper openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();
        List<Favorite> results = new ArrayList<Favorite>();
        // The type is matched by its toString, the same form insertFavorite stores, and the page
        // number is passed as a string argument.
        Cursor cursor = db.rawQuery("SELECT douban_id, douban_url, thumbnail, name, desc, count, created_time, pages " +
                                   "FROM favorite WHERE type = ? and pages = ? ORDER BY created_time DESC ", 
                                   new String[] {type.toString(), String.valueOf(pages)});
       
        try {
            if (cursor.moveToFirst()) {
                do {
                    Favorite favorite = new Favorite();
                    favorite.setType(type);
                    favorite.setDoubanId(cursor.getInt(0));
                    favorite.setDoubanUrl(cursor.getString(1));
                    favorite.setThumbnail(cursor.getString(2));
                    favorite.setName(cursor.getString(3));
                    favorite.setDesc(cursor.getString(4));
                    favorite.setCount(cursor.getInt(5));
                    // created_time holds epoch milliseconds, as written from getTime in
                    // insertFavorite.
                    favorite.setCreatedDate(new Date(cursor.getLong(6)));
                    results.add(favorite);
                } while (cursor.moveToNext());
            } 
        } catch (Exception e) {
            // Any read failure is wrapped; the finally block still closes the cursor and the
            // connection.
            throw new PersistenceException("Fail to get the favorites ", e);
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return results;
    }
    
    /**
     * Types with no stored rows are absent from the map, not mapped to 0.
     */
    public Map<FavoriteType, Integer> getFavoriteTypeCounts() throws PersistenceException {
        OpenHelper openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase(); 
        try {
            return getFavoriteTypeCounts(db);
        } finally {
            closeDatabase();
        }
        
    }
    
    /**
     * Works on the caller's connection without closing it, so insertFavorite can call it between
     * its duplicate check and its insert.
     */
    private Map<FavoriteType, Integer> getFavoriteTypeCounts(SQLiteDatabase db) throws PersistenceException {
        Map<FavoriteType, Integer> results = new HashMap<FavoriteType, Integer>();
        Cursor cursor = db.rawQuery("SELECT type, count(*) FROM favorite GROUP BY type", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // valueOf parses the stored type name; a name not in FavoriteType throws
                    // IllegalArgumentException, which the catch below turns into
                    // PersistenceException.
                    results.put(FavoriteType.valueOf(cursor.getString(0)), cursor.getInt(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Fail to get fav type counts", e);
            throw new PersistenceException("Fail to get the foto", e);
        } finally {
            closeCursor(cursor);
        }
        return results;
    }

    /**
     * True when a row already has this favorite's type and douban_url.
     */
    public boolean isFavorite(Favorite fav) throws PersistenceException {
        OpenHelper openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();  
        try {
            return isFavorite(fav, db);
        } finally {
            closeDatabase();
        }
    }
    
    /**
     * Matches on douban_url, while removeFavorite deletes by douban_id. Only whether a first row
     * exists matters, so just the id column is fetched.
     */
    private boolean isFavorite(Favorite fav, SQLiteDatabase db) throws PersistenceException {
        Cursor cursor = db.query(FAVORITE_TABLE, new String[] { "id" }, "type = ? and douban_url = ? ", 
                new String[] { fav.getType().toString(), fav.getDoubanUrl() }, null, null, "id");
       
        try {
            if (cursor.moveToFirst()) {
                return true;
            } 
        } catch (Exception e) {
            throw new PersistenceException("Fail to get the foto", e);
        } finally {
            closeCursor(cursor);
        }
        return false;
    }
    
    /**
     * Runs in a fixed order on one connection: duplicate check, per-type count, then insert. A
     * favorite already stored returns without writing.
     */
    public void insertFavorite(Favorite fav) throws PersistenceException {
        OpenHelper openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();
        // This early return is outside the try, so the connection has to be closed here by hand.
        if(isFavorite(fav, db)){
            closeDatabase();
            return;
        }
        
        Map<FavoriteType, Integer> res = getFavoriteTypeCounts(db);
        Log.d("insert", fav.getType().toString());
        // A type with no rows yet is missing from the map and counts as 0.
        int currentCounts = res.get(fav.getType()) == null? 0 : res.get(fav.getType());
        // Page number from the count before this insert: with 0 to 9 stored the new row gets page
        // 0, with 10 it gets 10/10 = 1, and with 19 it gets 1.
        int pages = currentCounts / FAV_COUNTS_PER_PAGE; 
        SQLiteStatement insertStmt = null;
        try {
            insertStmt = db.compileStatement(INSERT_FAV);
             
            insertStmt.bindString(1, fav.getType().toString());
            insertStmt.bindLong(2, fav.getDoubanId());
            // Nullable text goes through bindingStringOrNullAtIndex, because
            // SQLiteStatement.bindString does not accept null.
            bindingStringOrNullAtIndex(insertStmt, 3, fav.getDoubanUrl());
            bindingStringOrNullAtIndex(insertStmt, 4, fav.getThumbnail());
            bindingStringOrNullAtIndex(insertStmt, 5, fav.getName());
            bindingStringOrNullAtIndex(insertStmt, 6, fav.getDesc());
            insertStmt.bindLong(7, fav.getCount());
            // Stored as epoch milliseconds. A null created date throws NullPointerException here,
            // which the catch wraps.
            insertStmt.bindLong(8, fav.getCreatedDate().getTime());
            insertStmt.bindLong(9, pages);
            insertStmt.executeInsert();
           
        } catch (Exception e) {
            throw new PersistenceException("Fail to store favourite", e);
        } finally {
            if (insertStmt != null) {
                insertStmt.close();
            }
            closeDatabase();
        }
    }

    /**
     * Deletes every row with this type and douban_id; if nothing matches, nothing happens and no
     * error is raised. Remaining rows keep their page numbers.
     */
    public void removeFavorite(Favorite fav) throws PersistenceException {
        OpenHelper openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement("DELETE FROM favorite WHERE type = ? AND douban_id = ?");
            
            stmt.bindString(1, fav.getType().toString());
            stmt.bindLong(2, fav.getDoubanId());
            stmt.execute();
        } catch (Exception e) {
            throw new PersistenceException("Fail to remove favourite", e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            closeDatabase();
        }
    }
    
    /**
     * The already-cached check reads the page and album id of the first photo only, so the list is
     * expected to share them. An empty list makes get(0) throw IndexOutOfBoundsException, outside
     * the try, so it is not wrapped.
     */
    public void insertFotos(List<Foto> fotos) throws PersistenceException {
        OpenHelper openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();
        List<Foto> check = getFotos(fotos.get(0).getPages(), fotos.get(0).getAlbumId(), db);
        // Any stored row for that album and page skips the whole batch, so repeated calls for the
        // same page write nothing.
        if(check.size() != 0){
            closeDatabase();
            return;
        }
        SQLiteStatement insertStmt = null;
        try {
            // One compiled statement is reused for every photo, with each bind replacing the
            // previous row's values.
            insertStmt = db.compileStatement(INSERT_FOTO);
            
            for (Foto foto : fotos) {
                insertStmt.bindLong(1, foto.getId());
                bindingStringOrNullAtIndex(insertStmt, 2, foto.getUrl());
                bindingStringOrNullAtIndex(insertStmt, 3, foto.getThumbnil());
                bindingStringOrNullAtIndex(insertStmt, 4, foto.getDescription());
                // The date is stored as Date.toString text, or NULL when absent.
                bindingStringOrNullAtIndex(insertStmt, 5, foto.getDate() == null ? null : foto.getDate().toString());
                insertStmt.bindLong(6, foto.getPages());
                insertStmt.bindLong(7, foto.getAlbumId());
                insertStmt.bindLong(8, foto.getIndex());
                // Each row is inserted on its own, with no transaction, so a failure partway
                // leaves the earlier rows stored.
                insertStmt.executeInsert();
            }
        } catch (Exception e) {
          throw new PersistenceException("Fail to store foto", e);
        } finally {
            if (insertStmt != null) {
              insertStmt.close();
            }
            closeDatabase();
        }
    }
    
    public List<Foto> getFotos(int pages, int albumId) throws PersistenceException {
        OpenHelper openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();
        try {
            return getFotos(pages, albumId, db);
        } finally {
            closeDatabase();
        }
    }
    
    /**
     * Reads only url, desc and foto_index, ordered by id, which is insertion order. All other Foto
     * fields stay at their defaults.
     */
    private List<Foto> getFotos(int pages, int albumId, SQLiteDatabase db) throws PersistenceException {
            List<Foto> fotos = new ArrayList<Foto>();
            Cursor cursor = db.query(FOTO_TABLE, new String[] { "url", "desc", "foto_index" }, "album_id = ? and pages = ?", 
                                        new String[] {String.valueOf(albumId), String.valueOf(pages)}, null, null, "id");
           
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Foto foto = new Foto();
                        foto.setUrl(cursor.getString(0));
                        foto.setDescription(cursor.getString(1));
                        foto.setIndex(cursor.getInt(2));
                        fotos.add(foto);
                    } while (cursor.moveToNext());
                } 
            } catch (Exception e) {
                throw new PersistenceException("Fail to get the foto", e);
            } finally {
                closeCursor(cursor);
            }
            return fotos;
    }

    /**
     * Accepts null or already-closed cursors and ignores errors from close, so the caller's
     * finally block still goes on to close the connection.
     */
    private void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Creates both tables on first open and rebuilds them on any version change; it is built anew
     * for each call.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY, type TEXT, douban_id INTEGER, douban_url TEXT,"
                       + " thumbnail TEXT, name TEXT, desc TEXT, count INTEGER, created_time INTEGER, pages INTEGER)");
            db.execSQL("CREATE TABLE foto (id INTEGER PRIMARY KEY, douban_id INTEGER, url TEXT, thumbnail TEXT," +
            		       " date INTEGER, desc TEXT, pages INTEGER, album_id INTEGER, foto_index INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops both tables and recreates them instead of migrating, so all cached
            // data is discarded.
            db.execSQL("DROP TABLE IF EXISTS foto");
            db.execSQL("DROP TABLE IF EXISTS favorite");
            onCreate(db);
        }
    }
    
    /**
     * Binds SQL NULL for a null value and the text otherwise, since bindString cannot take null.
     */
    private void bindingStringOrNullAtIndex(SQLiteStatement insertStmt, int index, String value){
        if (value == null) {
            insertStmt.bindNull(index);
        } else {
            insertStmt.bindString(index, value);
        } 
    }
    /**
     * Clears only the foto table; stored favorites are kept.
     */
    public void deleteAll(){
        db = new OpenHelper(context).getWritableDatabase();
        try {
            db.delete(FOTO_TABLE, null, null);
        } finally {
            closeDatabase();
        }
    }

}
