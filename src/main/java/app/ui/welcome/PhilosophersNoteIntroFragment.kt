/*
 * Shows one static welcome page by inflating its layout, with no views bound or read.
 */
package app.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import me.optimize.R

class PhilosophersNoteIntroFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching, because the fragment manager later adds it to
        // container.
        return inflater.inflate(R.layout.fragment_welcome_philosophersnote_intro, container, false)
    }
}
