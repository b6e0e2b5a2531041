/*
 * Hosts the profile screen by placing a ProfileFragment in the fragment container, with the action
 * bar hidden.
 */
package me.optimize.features.profile

import android.os.Bundle
import base.BaseActivity
import me.optimize.R
import profile.ProfileFragment

class ManageProfileActivity : BaseActivity() {

  override val screenTitle = "Manage Profile"
  override val layoutId = R.layout.activity_hidden_default_action_bar

  private val fragment: ProfileFragment = ProfileFragment()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportActionBar?.hide()
    // After recreation the fragment manager restores the fragment it already holds, so adding it
    // again would duplicate it.
    if (savedInstanceState != null) return
    supportFragmentManager.beginTransaction()
      .replace(R.id.fragment_container, fragment)
      .commit()
  }
}
