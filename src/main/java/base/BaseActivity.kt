package base

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import app.component.AppEvent
import app.ui.util.TypefaceMetricSpan
import eventbus.EventBus
import eventbus.registerSubscriber
import me.optimize.R
import me.optimize.features.onboarding.UpgradeWallActivity
import fonts.FontLoader

open class BaseActivity : AppCompatActivity() {

    /**
     * Override to initialize class before activity is created
     */
    protected open fun initialize() {

    }

    /**
     * CLEAR_TOP with NEW_TASK, then finishAffinity, leaves the upgrade wall as the only screen;
     * every activity of this affinity is finished.
     */
    private fun onUpgradeRequired(event: AppEvent.UpgradeRequired) {
        val intent = Intent(this, UpgradeWallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so subclass setup happens before the base activity is
        // created.
        initialize()
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    /**
     * Subscribes on resume and unregisters on pause, so only a foreground activity reacts to
     * UpgradeRequired.
     */
    override fun onResume() {
        super.onResume()

        val subj = EventBus.eventSubject.ofType(AppEvent.UpgradeRequired::class.java)
        val sub = subj.subscribe { this.onUpgradeRequired(it) }
        registerSubscriber(sub, this)
    }

    fun setStyledTitle(title: String) {
        val tString = SpannableString(title)
        val typeface = FontLoader.loadFont(this, R.font.brandon_text_bold)
        // The bold typeface covers the whole title, from 0 to its length.
        tString.setSpan(TypefaceMetricSpan(typeface), 0, tString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.title = tString
    }
}
