/*
 * Opens the country database through SQLiteOpenHelper. A new database runs the stored create
 * statement. Any version change, up or down, runs one other stored statement and then onCreate, so
 * the data is rebuilt instead of migrated.
 */
package com.ixriza.sdk.user.base.country.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.ixriza.sdk.user.base.StringFog

class CountryDBHelper(val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(StringFog.decrypt(""))
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Routing downgrades here keeps a lower version from throwing.
        onUpgrade(db, oldVersion, newVersion)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(StringFog.decrypt(""))
        onCreate(db)
    }

    companion object {
        @JvmField
        val DATABASE_NAME: String = StringFog.decrypt("")
        /**
         * Raising this number triggers the rebuild in onUpgrade.
         */
        const val DATABASE_VERSION = 1
    }
}
