/*
 * Shows the static help layout; the fragment holds no state of its own.
 */
package help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import me.optimize.R

/**
 * The help screen SettingsActivity shows: the help text of the resources, laid out by
 * fragment_help.
 */
class HelpFragment : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_help, container, false)
}
