package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Replacement for LitePal's entry point over Android's SQLite: one table per model class, named
 * after the class, with a column per instance field; the table is made when first needed.
 */
public class LitePal {
    static Context context;

    /**
     * Deletes the rows of the model's table that match the conditions: the first one is the where
     * clause, the rest are its values, bound as parameters. No conditions deletes every row.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = open(modelClass);
        try {
            String where = conditions.length == 0 ? null : conditions[0];
            String[] args = conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
            return db.delete(tableName(modelClass), where, args);
        } finally {
            db.close();
        }
    }

    public static SQLiteDatabase open(Class<?> modelClass) {
        // A fixed file name and untyped columns here; real LitePal takes them from litepal.xml and
        // upgrades tables by version.
        SQLiteDatabase db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            sql.append(", ").append(field.getName());
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
