/*
 * Immutable login request body holding grant type, user credentials and client credentials.
 */
package me.optimize.data.model.network

import androidx.annotation.Keep

@Keep
class LoginNetworkModel (
        val grant_type: String,
        val username: String,
        val password: String,
        val client_id: String,
        val client_secret: String
)
