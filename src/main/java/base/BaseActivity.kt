package base

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import app.account.UserAccountEvent
import app.auth.LoginDialogFragment
import events.AppEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import app.ui.util.TypefaceMetricSpan
import eventbus.EventBus
import eventbus.registerSubscriber
import me.optimize.R
import me.optimize.features.onboarding.UpgradeWallActivity

open class BaseActivity : AppCompatActivity() {

    /**
     * Override with the screen's layout; set as content view in onCreate unless 0.
     */
    protected open val layoutId: Int = 0

    /**
     * Override with the screen's title, shown once the layout is set.
     */
    protected open val screenTitle: String = ""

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
        if (layoutId != 0) {
            setContentView(layoutId)
            setScreenTitle(screenTitle)
        }
    }

    /**
     * Override to act once the screen's first fragment is in place.
     */
    protected open fun onInitialFragmentAdded() {

    }

    /**
     * Shows the title in the layout's own toolbar, or in the action bar when the layout has none.
     */
    fun setScreenTitle(title: String) {
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        if (toolbar != null) {
            toolbar.title = title
        } else {
            setStyledTitle(title)
        }
    }

    /**
     * While the screen is resumed, an expired session asks for the login again.
     */
    fun observeSessionExpiry() {
        EventBus.eventSubject.ofType(UserAccountEvent.Expired::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { LoginDialogFragment.show(supportFragmentManager, this) }
            .registerSubscriber(this)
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

        EventBus.eventSubject.ofType(AppEvent.UpgradeRequired::class.java)
            .subscribe { this.onUpgradeRequired(it) }
            .registerSubscriber(this)
    }

    fun setStyledTitle(title: String) {
        val styledTitle = SpannableString(title)
        val typeface = ResourcesCompat.getFont(this, R.font.brandon_text_bold)
        // The bold typeface covers the whole title, from 0 to its length.
        styledTitle.setSpan(TypefaceMetricSpan(typeface), 0, styledTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.title = styledTitle
    }
}
