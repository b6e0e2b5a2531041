/*
 * Runs the swipeable onboarding pager and its two buttons, then sends the user to sign-in. The
 * adapter's page count drives the button labels, which the page-change listener updates, and the
 * click handlers, which move the pager one page or open LoginActivity at either end. While the
 * activity is resumed, an UpgradeRequired event from the event bus replaces everything with
 * UpgradeWallActivity. onResume subscribes and onPause calls unregister, so these two calls must
 * stay paired.
 */
package me.optimize.features.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.binding.OnboardingBinding
import events.AppEvent
import pager.CollectionPagerAdapter
import eventbus.EventBus
import eventbus.registerSubscriber
import me.optimize.R
import me.optimize.features.signin.LoginActivity

class OnboardingActivity : AppCompatActivity() {

  private lateinit var binding: OnboardingBinding
  private lateinit var collectionPagerAdapter: CollectionPagerAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = OnboardingBinding.inflate(layoutInflater)
    setContentView(binding.root)
    collectionPagerAdapter = CollectionPagerAdapter(supportFragmentManager)

    binding.viewPager.adapter = collectionPagerAdapter
    // The listener added below is not called for the page shown at start, so page 0's label is set
    // here.
    binding.prevButton.setText(R.string.login)
    binding.pageIndicator.setViewPager(binding.viewPager)

    window.statusBarColor = ContextCompat.getColor(this, R.color.optimizeDark)

    binding.viewPager
      .addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
          // With 4 pages, position 0 labels prev as login, position 3 labels next as login, and
          // positions 1 or 2 reset both; the end cases leave the other button's label as it was.
          if (position == 0) {
            binding.prevButton.setText(R.string.login)
          } else if (position == collectionPagerAdapter.count - 1) {
            binding.nextButton.setText(R.string.login)
          } else {
            binding.prevButton.setText(R.string.prev)
            binding.nextButton.setText(R.string.next)
          }
        }
      })

    binding.prevButton.setOnClickListener {
      // On the first page this button reads login, so it leaves onboarding instead of paging back.
      if (binding.viewPager.currentItem == 0) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
      } else {
        binding.viewPager.setCurrentItem(binding.viewPager.currentItem - 1, true)
      }
    }

    binding.nextButton.setOnClickListener {
      val currentItem = binding.viewPager.currentItem
      if (currentItem == collectionPagerAdapter.count - 1) {
        // finish onboarding
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
      } else {
        binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, true)
      }
    }
  }

  /**
   * Sends the whole task to the background instead of finishing this activity or returning to a
   * previous screen.
   */
  override fun onBackPressed() {
    moveTaskToBack(true)
  }

  override fun onResume() {
    super.onResume()
    (
      EventBus.eventSubject
        .ofType(AppEvent.UpgradeRequired::class.java)
        .subscribe {
          val intent = Intent(this, UpgradeWallActivity::class.java)
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          startActivity(intent)
          // Finishes this activity and those below it with the same affinity, so onboarding is not
          // left beneath the upgrade wall.
          finishAffinity()
        }
    ).registerSubscriber(this)
  }

  override fun onPause() {
    super.onPause()
    EventBus.unregister(this)
  }
}
