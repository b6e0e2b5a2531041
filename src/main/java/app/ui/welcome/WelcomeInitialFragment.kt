/*
 * Fills the first welcome page with a plain title and a two-line description whose first line
 * alone is bold. Both texts are built with span builders once the layout has been inflated.
 */
package app.ui.welcome

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.optimize.R

class WelcomeInitialFragment : Fragment() {
  
  /**
   * These lateinit views are bound in onViewCreated, and reading them before that throws.
   */
  private lateinit var titleTextView: TextView
  private lateinit var descriptionTextView: TextView
  
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_welcome_initial, container, false)
  }
  
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    titleTextView = view.findViewById(R.id.title)
    descriptionTextView = view.findViewById(R.id.description)
    
    val titleBuilder = SpannableStringBuilder()
      .append("Let's Do This!")
    titleTextView.text = titleBuilder
    
    // Format description: bold welcome line followed by a plain hint.
    val descBuilder = SpannableStringBuilder()
    val boldSpan = StyleSpan(Typeface.BOLD)
    // start is 0 here because the builder is still empty.
    val start = descBuilder.length
    descBuilder.append("Welcome to Brightpath")
    // INCLUSIVE_EXCLUSIVE keeps the bold from spreading onto text appended at the span's end, so
    // the hint line added next stays regular.
    descBuilder.setSpan(boldSpan, start, descBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    descBuilder.append("\n\u2192 Here's a quick look around.")
    descriptionTextView.text = descBuilder
  }
}
