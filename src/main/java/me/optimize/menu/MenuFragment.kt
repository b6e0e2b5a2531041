/*
 * Shows a navigation menu whose entries and initials label follow the current account.
 * onViewCreated builds the adapter and finds the views. Each onResume refreshes the content and
 * subscribes to account-update events, and onPause unregisters them, so updates only arrive while
 * the fragment is resumed.
 */
package me.optimize.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountRepository
import app.account.UserAccountEvent
import base.Injector
import eventbus.EventBus
import eventbus.registerSubscriber
import me.optimize.App
import me.optimize.R
import menu.MenuAdapter

class MenuFragment : Fragment() {

    /**
     * Built lazily on first use in onViewCreated from the app-wide component, then reused by every
     * refresh.
     */
    private val userProvider: AccountRepository by lazy {
        Injector.builder().appComponent(App.appComponent).build().userProvider
    }

    private lateinit var recyclerView: RecyclerView
    private var adapter: MenuAdapter? = null
    private lateinit var initialsTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the subscription made in onResume, so repeated pause and resume cycles keep
        // at most one registration for this fragment.
        EventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs before subscribing so the menu reflects any account change made while paused, when
        // no events were received.
        updateContent()
        subscribeToUserUpdates()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val items = MenuItem.itemsFor(isLoggedIn = userProvider.isLoggedIn, isCoach = userProvider.isCoach)
        // With no context the adapter stays null, and updateContent then only updates the initials
        // label.
        context?.let { adapter = MenuAdapter(items, it) }
        recyclerView = view.findViewById(R.id.recycler_view)

        this.initialsTextView = view.findViewById(R.id.profile_label)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    @LayoutRes
    private fun getLayoutId() = R.layout.fragment_menu

    // Refreshes the menu whenever the user account changes; released again in onPause.
    private fun subscribeToUserUpdates() {
        EventBus.eventSubject
            .ofType(UserAccountEvent.Updated::class.java)
            .subscribe {
                updateContent()
            }
            .registerSubscriber(this)
    }

    private fun updateContent() {
        val items = MenuItem.itemsFor(isLoggedIn = userProvider.isLoggedIn, isCoach = userProvider.isCoach)
        adapter?.setItems(items)
        initialsTextView.text = userProvider.initials
        // Reset to visible before the check so a logout followed by a login shows the label again.
        initialsTextView.visibility = View.VISIBLE
        if (!userProvider.isLoggedIn) {
            initialsTextView.visibility = View.GONE
        }
    }
}
