/*
 * Shows the signup plans screen. It sets its own layout and branded title, and bolds part of each
 * of three info descriptions. Each of the four plan buttons opens an in-app browser screen with a
 * plan-specific title and address. Every button goes through the same openWebPage path, which
 * shows a loading snackbar and then starts the browser activity with the url and title as extras.
 * layoutId keeps its default, so the base class sets no content view, and the layout is set here
 * after super.onCreate.
 */
package signup

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.ui.util.TypefaceMetricSpan
import base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import me.optimize.R
import me.optimize.ui.activities.WebBrowserActivity
import androidx.core.content.res.ResourcesCompat

class SignupPlansActivity : BaseActivity() {

    private lateinit var infoGroupOneDescriptionTextView: TextView
    private lateinit var infoGroupTwoDescriptionTextView: TextView
    private lateinit var infoGroupThreeDescriptionTextView: TextView

    private lateinit var monthlyButton: Button
    private lateinit var annualButton: Button
    private lateinit var lifetimeButton: Button
    private lateinit var membershipButton: Button

    private fun setupInfoDescriptions() {
        val g1 = SpannableString(getString(R.string.signup_info_g1_desc))
        val g2 = SpannableString(getString(R.string.signup_info_g2_desc))
        val g3 = SpannableString(getString(R.string.signup_info_g3_desc))

        val typeface = ResourcesCompat.getFont(this, R.font.brandon_text_bold)
        // The span ranges are fixed character offsets into the resource strings. Each end must lie
        // within its string's length, or setSpan throws, and any change to the string text shifts
        // which words appear bold.
        g1.setSpan(TypefaceMetricSpan(typeface), 62, 85, 0)
        g2.setSpan(TypefaceMetricSpan(typeface), 40, 46, 0)
        g3.setSpan(TypefaceMetricSpan(typeface), 0, 11, 0)

        infoGroupOneDescriptionTextView.text = g1
        infoGroupTwoDescriptionTextView.text = g2
        infoGroupThreeDescriptionTextView.text = g3
    }

    private fun onMonthlyClicked(view: View) {
        openWebPage(view, "Join", "https://www.company.example/monthly")
    }

    private fun onAnnualClicked(view: View) {
        openWebPage(view, "Join", "https://www.company.example/annual")
    }

    private fun onLifetimeClicked(view: View) {
        openWebPage(view, "Join", "https://www.company.example/lifetime")
    }

    private fun onMembershipClicked(view: View) {
        openWebPage(view, "Membership", "https://www.company.example/membership")
    }

    /**
     * Shows a long loading snackbar anchored to the clicked view. It then passes the address under
     * the "url" extra key and the title under "title" to the browser activity.
     */
    private fun openWebPage(view: View, title: String, url: String) {
        Snackbar.make(view, "Loading", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
        val joinIntent = Intent(this, WebBrowserActivity::class.java)
        joinIntent.putExtra("url", url)
        joinIntent.putExtra("title", title)
        startActivity(joinIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_plans)
        infoGroupOneDescriptionTextView = findViewById(R.id.info_g1_desc_text_view)
        infoGroupTwoDescriptionTextView = findViewById(R.id.info_g2_desc_text_view)
        infoGroupThreeDescriptionTextView = findViewById(R.id.info_g3_desc_text_view)

        monthlyButton = findViewById(R.id.monthly_button)
        annualButton = findViewById(R.id.annual_button)
        lifetimeButton = findViewById(R.id.lifetime_button)
        membershipButton = findViewById(R.id.membership_button)

        // The title gets the base class's bold branded span. setStyledTitle writes to the action
        // bar directly and skips any toolbar in the layout.
        val title = resources.getString(R.string.join)
        setStyledTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupInfoDescriptions()

        monthlyButton.setOnClickListener {
            onMonthlyClicked(it)
        }

        annualButton.setOnClickListener {
            onAnnualClicked(it)
        }

        lifetimeButton.setOnClickListener {
            onLifetimeClicked(it)
        }

        membershipButton.setOnClickListener {
            onMembershipClicked(it)
        }
    }
}
