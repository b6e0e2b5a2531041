/*
 * Shared JSON key names, as compile-time constants, for building media record objects.
 */
package me.optimize.data.model

/**
 * Keys of the JSON objects the models build for their media records (see VideoInfo.createOrUpdate).
 */
object JsonField {
    const val TYPE = "type"
    const val VIMEO_ID = "vimeo_id"
    const val POST_ID = "post_id"
    const val POST_TYPE = "post_type"
}
