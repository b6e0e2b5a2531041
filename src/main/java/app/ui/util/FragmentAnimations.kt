/*
 * Slides fragments in and out from the bottom. animateIn shows a fragment through a transaction
 * with custom animations. animateOut plays the slide-out on the fragment's own view and removes
 * the fragment from its manager only after the animation ends, through a listener.
 */
package app.ui.util

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import me.optimize.R

object FragmentAnimations {
    fun animateOut(context: Context, fm: FragmentManager, fragment: Fragment?) {
        if (fragment == null) return
        
        val slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom).apply {
            // The loaded animation's duration is replaced with the platform's medium animation
            // time.
            duration = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            setAnimationListener(
                SlideOutListener(fm, fragment)
            )
        }
        
        // If the fragment has no view, no animation starts and the removal listener never runs, so
        // the fragment stays in place.
        fragment.view?.startAnimation(slideDownAnimation)
    }
    
    fun animateIn(fm: FragmentManager, fragment: Fragment?) {
        if (fragment == null) return
        
        fm.beginTransaction()
            .setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.slide_out_bottom)
            .show(fragment)
            .commit()
    }
    
    private class SlideOutListener(
        private val fm: FragmentManager,
        private val fragment: Fragment
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            // commitAllowingStateLoss lets the removal go through even if state was saved while
            // the animation ran, where commit would throw.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        
        override fun onAnimationRepeat(animation: Animation) {}
    }
}
