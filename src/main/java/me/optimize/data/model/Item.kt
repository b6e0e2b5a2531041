/*
 * The minimal contract for anything that has an id and a PostType.
 */
package me.optimize.data.model

interface Item {
    val id: String
    val type: PostType
}
