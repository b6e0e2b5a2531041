/*
 * Reads a member as a JsonObject, returning null when the member is absent, JSON null or a
 * primitive.
 */
package app.tracking

import com.google.gson.JsonObject

fun JsonObject.getJsonObject(member: String): JsonObject? {
    if (!has(member)) {
        return null
    }

    val element = get(member)
    if (element == null || element.isJsonNull || element.isJsonPrimitive) {
        return null
    }

    return element.getAsJsonObject()
}
