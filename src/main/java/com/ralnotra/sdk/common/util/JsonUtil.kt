/*
 * Converts between Kotlin values and kotlinx.serialization JSON: null-tolerant readers for object
 * fields, and a recursive writer that dispatch uses to build its messages.
 */
package com.ralnotra.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

interface JsonSerializable {
    fun toJsonElement(): JsonElement
}

/**
 * Returns null both when the key is missing and when its value is not an object.
 */
fun JsonObject.getObject(key: String): JsonObject? = this[key] as? JsonObject

/** A primitive's content (a number as its text); null when missing, null or not a primitive. */
fun JsonObject.getString(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/**
 * longOrNull parses the content, so 12 and "12" give 12, while 12.5 and "x" give null.
 */
fun JsonObject.getLong(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

object JsonUtil {
    fun getObject(json: JsonObject, key: String): JsonObject? = json.getObject(key)

    fun getString(json: JsonObject, key: String): String? = json.getString(key)

    fun toJsonPrimitive(value: String?): JsonPrimitive = JsonPrimitive(value)

    fun toJsonArray(list: List<JsonSerializable>): JsonArray = JsonArray(list.map { it.toJsonElement() })

    /** Any value as JSON: maps and lists recursively, other objects by their text. */
    fun toJsonElement(value: Any?): JsonElement = when (value) {
        // JsonElement and JsonSerializable are tested before Map and Iterable because JsonObject
        // is a Map and JsonArray a List. Strings fall to else and become JSON strings. Map keys
        // use toString, so PushParam.Uid becomes "Uid".
        null -> JsonNull
        is JsonElement -> value
        is JsonSerializable -> value.toJsonElement()
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }
}
