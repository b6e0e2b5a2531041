/*
 * A Robolectric test that opens the plans screen from a signed-out main screen's Join tab. It
 * checks that each plan description has exactly one bold run and that the annual button opens its
 * page in the in-app browser, titled Join.
 */
package signup

import android.content.Intent
import android.text.Spanned
import android.widget.TextView
import app.ui.util.TypefaceMetricSpan
import me.optimize.AppTest
import me.optimize.R
import me.optimize.ui.activities.MainActivity
import me.optimize.ui.activities.WebBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignupPlansActivityTest : AppTest() {
    @Test
    fun joinTabShowsThePlansAndAPlanOpensItsPage() {
        val app = RuntimeEnvironment.getApplication()
        // The main screen is built without signing in, because the Join tab is only in the
        // signed-out tab set.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        main.findViewById<android.view.View>(R.id.tab_join).performClick()
        val join = shadowOf(main).nextStartedActivity
        assertEquals(SignupPlansActivity::class.java.name, join.component!!.className)

        val plans = Robolectric.buildActivity(SignupPlansActivity::class.java, join).setup().get()
        // Each description has its bold run.
        val bold = listOf(R.id.info_g1_desc_text_view, R.id.info_g2_desc_text_view, R.id.info_g3_desc_text_view).map { id ->
            val text = plans.findViewById<TextView>(id).text as Spanned
            // single() fails if a description has no TypefaceMetricSpan or more than one.
            val span = text.getSpans(0, text.length, TypefaceMetricSpan::class.java).single()
            // The bold run is the text between the span's start and end.
            text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString()
        }
        assertEquals(listOf("the full lesson library", "synced", "No contract"), bold)

        plans.findViewById<android.view.View>(R.id.annual_button).performClick()
        val page = shadowOf(plans).nextStartedActivity
        assertEquals(WebBrowserActivity::class.java.name, page.component!!.className)
        assertEquals("https://www.company.example/annual", page.getStringExtra("url"))
        assertEquals("Join", page.getStringExtra("title"))
    }
}
