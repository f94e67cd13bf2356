package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;

/**
 * Replacement for LitePal's model base class: save() inserts the model's fields as a new row of
 * its class's table.
 */
public class LitePalSupport {

    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columns(getClass())) {
                Object value = field.get(this);
                // Values go in as text, unlike LitePal's typed columns.
                values.put(field.getName(), value == null ? null : String.valueOf(value));
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        SQLiteDatabase db = LitePal.open(getClass());
        try {
            return db.insert(LitePal.tableName(getClass()), null, values) != -1;
        } finally {
            db.close();
        }
    }
}
