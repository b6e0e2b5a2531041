/*
 * Names the three stages a load can be in: loading, loaded or failed.
 */
package me.optimize.post

enum class LoadState {
    Loading,
    Loaded,
    Failed,
}
