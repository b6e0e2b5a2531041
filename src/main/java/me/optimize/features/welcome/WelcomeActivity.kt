/*
 * Runs a paged intro in a ViewPager2 with a page indicator. The left button skips or steps back,
 * and the right button steps forward or finishes. Skipping on the first page or pressing done on
 * the last opens MainActivity and finishes this screen. While resumed, it listens on the event bus
 * for upgrade-required events and replaces the task with the upgrade wall. onPause unregisters, so
 * each subscription from onResume lasts only while the screen is in front.
 */
package me.optimize.features.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import app.ui.welcome.WelcomePagerAdapter
import app.binding.WelcomeBinding
import eventbus.EventBus
import eventbus.registerSubscriber
import events.AppEvent
import me.optimize.R
import me.optimize.features.onboarding.UpgradeWallActivity
import me.optimize.ui.activities.MainActivity

class WelcomeActivity : AppCompatActivity() {

    private lateinit var binding: WelcomeBinding
    private lateinit var collectionPagerAdapter: WelcomePagerAdapter

    /**
     * Back moves the task to the background instead of finishing, so the intro cannot be closed
     * with back.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        collectionPagerAdapter = WelcomePagerAdapter(this)
        binding.viewPager.setAdapter(collectionPagerAdapter)
        binding.prevButton.setText(R.string.skip)

        binding.pageIndicator.setViewPager2(binding.viewPager)

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The first page only resets the left label, and the last page only sets the right
                // label to done. With three pages, going from page 1 to page 2 turns next into
                // done and keeps prev.
                if (position == 0) {
                    binding.prevButton.setText(R.string.skip)
                } else if (position == collectionPagerAdapter.itemCount - 1) {
                    binding.nextButton.setText(R.string.done)
                } else {
                    binding.prevButton.setText(R.string.prev)
                    binding.nextButton.setText(R.string.next)
                }
            }
        })

        binding.prevButton.setOnClickListener(::onSkipOrBackClick)
        binding.nextButton.setOnClickListener(::onNextOrDoneClick)
    }

    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        val upgradeRequiredDisposable = EventBus.eventSubject
                .ofType(AppEvent.UpgradeRequired::class.java)
                .subscribe { onUpgradeRequired(it) }
        // The disposable is handed to registerSubscriber keyed by this activity, which is the same
        // key onPause passes to EventBus.unregister.
        upgradeRequiredDisposable.registerSubscriber(this)
    }

    private fun onSkipOrBackClick(view: View) {
        if (binding.viewPager.currentItem == 0) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            // Only pages after the first reach this branch, and they animate back one step.
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem - 1, true)
        }
    }

    private fun onNextOrDoneClick(view: View) {
        val currentItem = binding.viewPager.currentItem
        // With four pages, currentItem 3 leaves for MainActivity, while items 0 to 2 advance one
        // page.
        if (currentItem == collectionPagerAdapter.itemCount - 1) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, true)
        }
    }

    private fun onUpgradeRequired(event: AppEvent.UpgradeRequired) {
        // These flags, together with finishAffinity, leave the upgrade wall without this activity
        // or others of its affinity under it.
        val intent = Intent(this, UpgradeWallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finishAffinity()
    }
}
