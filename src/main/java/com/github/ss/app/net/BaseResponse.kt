/*
 * Holds a response's integer code, message text and JSON object payload.
 */
package com.github.ss.app.net

import com.google.gson.JsonObject

data class BaseResponse(val code: Int, val msg: String, var data: JsonObject)
