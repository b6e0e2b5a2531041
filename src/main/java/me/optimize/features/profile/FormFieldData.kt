/*
 * Holds one profile form field: its input type, title and hint string resources, and mutable
 * entered text.
 */
package me.optimize.features.profile

import androidx.annotation.StringRes

data class FormFieldData(
  val formType: FormType,
  @StringRes val title: Int,
  @StringRes val hint: Int,
  var data: String
) {

  enum class FormType {
    TEXT,
    EMAIL,
    PASSWORD
  }
}
