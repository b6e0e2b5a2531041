// Stand-in for Fetch2's com.tonyodev.fetch2core.Func and Func2 (Fetch2 is not served here).
package com.tonyodev.fetch2core

/** A callback with one result, delivered on the main thread. */
fun interface Func<R> {
    fun call(result: R)
}

/** Like [Func]; Fetch uses it where the result may be null. */
fun interface Func2<R> {
    /**
     * Fetch2's Func2 declares its parameter as R?, so null may be passed for any R there; here
     * null passes only when R is itself a nullable type.
     */
    fun call(result: R)
}
