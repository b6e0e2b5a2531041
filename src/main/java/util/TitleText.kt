package util

/**
 * Title case for screen titles: each word's first letter upper case, the rest lower case, so
 * "self CARE" reads "Self Care".
 */
fun String.toTitleText(): String =
    split(" ").joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.uppercase() } }
