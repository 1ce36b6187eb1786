/*
 * Parses a JSON string into the given class with a new Gson on every call.
 */
package com.github.ss.app.utils

import com.google.gson.Gson

object JsonUtil {
    fun <T> fromJson(json: String, clazz: Class<T>): T = Gson().fromJson(json, clazz)
}
