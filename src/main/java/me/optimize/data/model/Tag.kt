/*
 * Realm-persisted tag record holding an id and a name.
 */
package me.optimize.data.model

import io.realm.RealmObject

open class Tag(
    var id: String = "",
    var name: String = ""
) : RealmObject()
