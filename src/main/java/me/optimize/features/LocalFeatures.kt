/*
 * Declares an empty class with no fields, methods or state.
 */
package me.optimize.features

class LocalFeatures
