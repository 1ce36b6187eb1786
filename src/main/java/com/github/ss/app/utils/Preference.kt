/*
 * Delegated properties backed by one shared preferences file, ss_app. init must open it before any
 * read, write or contains, or the lateinit prefs throws.
 */
package com.github.ss.app.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the app's SharedPreferences under [key]; String, Int and Boolean values.
 */
class Preference<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is String -> prefs.getString(key, default)
        is Int -> prefs.getInt(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        else -> throw IllegalArgumentException("unsupported preference type for $key")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("unsupported preference type for $key")
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }

    companion object {
        private lateinit var prefs: SharedPreferences

        fun init(context: Context) {
            prefs = context.getSharedPreferences("ss_app", Context.MODE_PRIVATE)
        }

        /**
         * Tells a key that was never saved apart from one saved with the default value.
         */
        fun contains(key: String): Boolean = prefs.contains(key)
    }
}
