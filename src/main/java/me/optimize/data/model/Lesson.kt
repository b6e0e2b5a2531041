/*
 * Realm-stored record with only an id; its factory ignores the JSON and returns a new empty
 * Lesson.
 */
package me.optimize.data.model

import com.google.gson.JsonObject
import io.realm.RealmObject

open class Lesson: RealmObject() {
        var id: String = ""

    companion object LessonFactory {
        @JvmStatic
        fun createOrUpdate(json: JsonObject): Lesson {
            return Lesson()
        }
    }
}
