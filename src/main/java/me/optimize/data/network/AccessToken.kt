/*
 * Token response value whose data class gives field-based equality and copy.
 */
package me.optimize.data.network

data class AccessToken(
  val access_token: String,
  val expires_in: Int,
  val token_type: String,
  val scope: String,
  val refresh_token: String
)
