package onboard

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.QuoteDetailBinding
import me.optimize.R

/**
 * Fills the title and a two-part description once the view exists; the binding is kept until
 * onDestroy.
 */
class OnboardCommunityFragmentB : Fragment() {

    private var binding: QuoteDetailBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_onboard_community, container, false)

    override fun onDestroy() {
        binding = null
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = QuoteDetailBinding.bind(view).apply {
            titleTextView.text = SpannableStringBuilder().append("Join a World-Class Community")
            descriptionTextView.text = SpannableStringBuilder().apply {
                // Bold, slightly enlarged lead-in followed by plain text
                val boldSpan = StyleSpan(Typeface.BOLD)
                // Both starts are read while the builder is still empty, so each span begins at 0.
                val boldStart = length
                // 1.1f draws the lead-in 10% larger than the view's own text size.
                val sizeSpan = RelativeSizeSpan(1.1f)
                val sizeStart = length
                append("Join 10,000+ other awesome humans ")
                // The spans are set after the append so their end is the lead-in's length, here
                // [0, 34). The exclusive end keeps the text appended next plain.
                setSpan(sizeSpan, sizeStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(boldSpan, boldStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                append("who are Optimizing their lives \u23e4 including Best-selling authors, Olympic coaches, peak-performance experts, and Fortune 100 executives.")
            }
        }
    }
}
