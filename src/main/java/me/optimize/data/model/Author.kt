/*
 * Holds an author's profile as a Realm object, built either as a fixed built-in profile or from a
 * JSON post object. createAuthor first takes the id, name and connect URL from top-level post
 * keys, then, when an "acf" object is present, replaces them with its fields and takes the bio
 * from it after passing it through Clock.clean.
 */
package me.optimize.data.model

import com.google.gson.JsonElement
import io.realm.RealmObject
import app.tracking.Clock

open class Author : RealmObject() {

    var id: String = ""

    var bio: String = ""

    var firstName: String = ""

    var lastName: String = ""

    var fullName: String = ""

    var connectURL: String = ""

    var avatarURL: String = ""

    override fun toString(): String {
        return "Author { " +
                "id = " + id +
                ", bio = " + bio +
                ", firstName = " + firstName +
                ", lastName = " + lastName + "," +
                "fullName = " + fullName +
                ", connectURL = " + connectURL +
                ", avatarURL = " + avatarURL +
                " }"
    }

    companion object {

        /**
         * Returns an unsaved author with only the full name, connect URL and bio set; the id,
         * first and last names and avatar stay empty.
         */
        fun brian(): Author {
            val author = Author()
            author.fullName = "Alex Morgan"
            author.connectURL = "https://author.example"
            author.bio = "Alex Morgan loves helping people optimize their lives as he studies, embodies and teaches the fundamentals of optimal living\u2014integrating  ancient wisdom + modern science + common sense + virtue + mastery + fun. Learn more and optimize your life at"
            return author
        }

        @JvmStatic
        fun createAuthor(element: JsonElement): Author {
            val author = Author()
            val jsonObject = element.asJsonObject
            // "ID" and "guid" are read without a has() check, so a JSON object lacking either
            // makes get return null and asString throw.
            author.id = jsonObject.get("ID").asString
            if (jsonObject.has("post_title")) {
                author.fullName = jsonObject.get("post_title").asString
                // The first name is the text before the first space, e.g. "Ann Lee Ray" gives
                // "Ann"; a name with no space is kept whole.
                author.firstName = author.fullName.split(" ")[0]
            }
            author.connectURL = jsonObject.get("guid").asString

            // Without "acf" the author keeps the post_title name and guid URL. With it, the
            // assignments below overwrite both (the name only when a top-level "title" is given).
            if (!jsonObject.has("acf")) return author

            val acf = jsonObject.getAsJsonObject("acf")
            // This reads "title" from the top level, not from "acf". A missing key keeps the
            // post_title name.
            author.fullName = jsonObject.get("title")?.asString ?: author.fullName
            // A missing acf key becomes an empty string, so the first name split from post_title
            // is lost even when author_first_name is absent.
            author.firstName = acf.get("author_first_name")?.asString ?: ""
            author.lastName = acf.get("author_last_name")?.asString ?: ""
            author.connectURL = acf.get("connect_with_author_url")?.asString ?: ""
            author.avatarURL = acf.get("author_image_url")?.asString ?: ""
            author.bio = Clock.clean(acf.get("author_bio")?.asString ?: "")
            return author
        }
    }
}
