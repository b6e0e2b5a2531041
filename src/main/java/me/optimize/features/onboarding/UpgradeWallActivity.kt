/*
 * Shows an upgrade screen whose one button opens this app's store listing. It tries the market:
 * scheme first and, when no installed app handles it, falls back to the web store page for the
 * same package name.
 */
package me.optimize.features.onboarding

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.binding.UpgradeWallBinding

class UpgradeWallActivity : AppCompatActivity() {

  private lateinit var binding: UpgradeWallBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = UpgradeWallBinding.inflate(layoutInflater)
    setContentView(binding.root)
    binding.openMarketButton.setOnClickListener {
      try {
        startActivity(Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=$packageName")))
      } catch (ignored: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
      }
    }
  }
}
