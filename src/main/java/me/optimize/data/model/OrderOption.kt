/*
 * Pairs a SortField with a SortDirection as one serializable sort choice.
 */
package me.optimize.data.model

import java.io.Serializable

data class OrderOption(
        val field: SortField,
        val mode: SortDirection
): Serializable {}
