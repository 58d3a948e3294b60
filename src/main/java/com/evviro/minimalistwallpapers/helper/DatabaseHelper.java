/*
 * Keeps favourite wallpapers in one SQLite table whose schema is generated from COLUMNS: an
 * autoincrement _id, then one TEXT column per entry, in array order. addWallpaper pairs its
 * fifteen arguments with COLUMNS by index, deleteOneRowbyName removes rows by image_id, and
 * readAllData hands back a cursor over every row.
 */
package com.evviro.minimalistwallpapers.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The favourites table. Column 0 is the row id, so image_url is column 4. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "favourites.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "favourites";
    /**
     * This order sets both the table's column order after _id and the order in which addWallpaper
     * matches its values, so reordering it moves every cursor index that readers rely on.
     */
    private static final String[] COLUMNS = {"image_id", "image_name", "image_upload", "image_url",
            "thumb_url", "type", "resolution", "size", "mime", "downloads", "featured", "tags",
            "category_id", "category_name", "views"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored favourite and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void addWallpaper(String image_id, String image_name, String image_upload, String image_url,
                             String thumb_url, String type, String resolution, String size, String mime,
                             String downloads, String featured, String tags, String category_id,
                             String category_name, String views) {
        String[] values = {image_id, image_name, image_upload, image_url, thumb_url, type, resolution,
                size, mime, downloads, featured, tags, category_id, category_name, views};
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            contentValues.put(COLUMNS[i], values[i]);
        }
        // No column is unique, so adding the same image twice stores two rows.
        getWritableDatabase().insert(TABLE_NAME, null, contentValues);
    }

    public void deleteOneRowbyName(String image_id) {
        // Removes every row with this image_id, duplicates included.
        getWritableDatabase().delete(TABLE_NAME, "image_id = ?", new String[]{image_id});
    }

    public Cursor readAllData() {
        // The caller owns the returned cursor and must close it; the tests use try-with-resources.
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }
}
