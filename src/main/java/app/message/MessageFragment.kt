/*
 * Shows one text message with a dismiss button and reports taps to listeners set by the caller.
 * newInstance puts the message in the "message" argument, onCreate reads it back, and
 * onViewCreated puts it on the text view and wires both clicks. A Host context is recorded when
 * the fragment attaches.
 */
package app.message

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.optimize.R

class MessageFragment :
    Fragment() {

    private lateinit var messageTextView: TextView
    private lateinit var dismissButton: ImageView
    private var message: String? = null
    private var host: Host? = null

    /**
     * Held only in memory: after the system recreates the fragment these are null until set again,
     * and taps do nothing until then.
     */
    private var messageClickListener: (() -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null

    fun setDismissListener(listener: (() -> Unit)) {
        dismissListener = listener
    }

    fun setMessageClickListener(listener: (() -> Unit)) {
        messageClickListener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Host) {
            host = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments survive recreation, so the message is restored from them; with no arguments
        // the text view shows empty text.
        arguments?.let {
            message = it.getString("message")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The inflated layout must contain views with the ids message and dismiss_button, which
        // onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_ordering_option_bar, container, false)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        messageTextView = view.findViewById(R.id.message)
        dismissButton = view.findViewById(R.id.dismiss_button)

        messageTextView.text = message

        messageTextView.setOnClickListener {
            messageClickListener?.invoke()
        }
        dismissButton.setOnClickListener {
            dismissListener?.invoke()
        }
    }

    interface Host {
    }

    companion object Factory {
        /**
         * Build the fragment through this rather than the constructor, so the message travels in
         * the arguments bundle and survives recreation.
         */
        fun newInstance(message: String) = MessageFragment().apply {
            val args = Bundle()
            args.putString("message", message)
            arguments = args
        }
    }
}
