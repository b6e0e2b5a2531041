/*
 * Hosts the app's bottom-bar navigation: each tab selection runs through navigateToTab, which
 * builds that tab's fragment, swaps it into the feed container and updates the title and toolbar
 * actions. Feed fragments keep their saved instance state across tab switches through savedStates,
 * which is filled when a feed tab is left and drained when it is shown again. An order option
 * picked in a dialog is held in orderOption, passed to new feed fragments and shown in a
 * dismissible message bar. The mini audio player and the account-event subscriptions are attached
 * and detached across the start/stop and resume/pause callbacks.
 */
package me.optimize.ui.activities

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.Fragment.SavedState
import app.account.UserAccountEvent
import app.auth.LoginDialogFragment
import app.coach.ui.CoachProgramFragment
import app.feed2.FeedFragment
import media.AudioPlayerMiniFragment
import app.message.MessageFragment
import app.mylist.MyListFragment
import app.tabs.TabType
import app.tabs.ToolbarAction
import app.tracking.Clock
import app.ui.dialogs.OrderDialogs
import app.ui.util.FragmentAnimations
import base.AppDependencies
import base.Injector
import com.roughike.bottombar.BottomBar
import com.roughike.bottombar.OnTabSelectListener
import com.roughike.bottombar.TabSelectionInterceptor
import eventbus.EventBus
import eventbus.registerSubscriber
import me.optimize.sidebar.SidebarActivity
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.FeedType
import me.optimize.data.model.OrderOption
import me.optimize.data.model.PostType
import me.optimize.features.search.SearchActivity
import me.optimize.media.MediaPlaybackService
import signup.SignupPlansActivity

class MainActivity : SidebarActivity(), OnTabSelectListener,
    TabSelectionInterceptor {

    private lateinit var bottomBar: BottomBar
    private lateinit var searchButton: ImageButton
    private lateinit var orderOptionButton: ImageButton

    /**
     * The fragment navigateToTab last put in the container. It is null before the first
     * navigation, and it becomes null again when a tab builds no fragment.
     */
    private var currentFragment: Fragment? = null
    /**
     * Built in initialize. While it is null, isCoach and isLoggedIn both read as false.
     */
    private var dependencies: AppDependencies? = null
    private var orderOptionFragment: MessageFragment? = null
    private var audioPlayerMiniFragment: AudioPlayerMiniFragment? = null
    private var orderOption: OrderOption? = null
    /**
     * The tab treated as shown. It starts at PlusOne, but a fresh onCreate navigates to Coach or
     * Featured, and onTabSelected ignores taps on this tab.
     */
    private var currentTabType = TabType.PlusOne
    /**
     * Holds one saved instance state per feed tab. An entry is written when a FeedFragment tab is
     * left and removed when that tab is shown again, so each state is applied at most once.
     */
    private val savedStates = HashMap<TabType, SavedState>()

    override val screenTitle: String
        get() = ""

    override val layoutId: Int
        get() = R.layout.activity_main

    /**
     * Back sends the whole task to the background instead of finishing this activity, so the root
     * screen stays alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        bottomBar = findViewById(R.id.bottom_bar)
        searchButton = findViewById(R.id.search_button)
        orderOptionButton = findViewById(R.id.order_option_button)

        // Must run before the isLoggedIn and isCoach checks below, which read the dependencies it
        // builds.
        initialize()

        bottomBar.setOnTabSelectListener(this)
        bottomBar.setTabSelectionInterceptor(this)

        if (isLoggedIn) {
            if (isCoach) {
                bottomBar.setItems(R.xml.bottom_bar_tabs_coach)
            } else {
                bottomBar.setItems(R.xml.bottom_bar_tabs_logged_in)
            }
        } else {
            // Logged-out users keep the default tab set, where the tab at position 4 gets a blue
            // background and a white inactive color.
            val tab = bottomBar.getTabAtPosition(4)
            tab.setBackgroundColor(ContextCompat.getColor(this, R.color.blue))
            tab.setInActiveColor(ContextCompat.getColor(this, R.color.white))
        }

        if (supportFragmentManager.findFragmentById(R.id.feed_fragment_container) != null) {
            // FragmentManager is attempting to help restore our state.
            // No need to repopulate our UI.
        } else {
            // Coaches start on the Coach tab and everyone else on Featured. Both go through
            // navigateToTab, so the title and toolbar actions are set too.
            if (isCoach) {
                navigateToTab(TabType.Coach)
            } else {
                navigateToTab(TabType.Featured)
            }
        }

        showDebugBuildNotice()
        setupClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
    }

    /**
     * Account-event subscriptions live only between onResume and onPause, and onResume registers
     * them again each time.
     */
    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE)
        as NotificationManager

        val isRunning = MediaPlaybackService.ServiceController.isRunning

        if (isRunning) {
            //We'll need to check if the service running is really our service by comparing notification ids.
            val notifications = notificationManager.activeNotifications
            // Looks for the playback notification id among the active notifications. indexOf gives
            // -1 when none matches, which falls through to the animate-out path.
            val index = notifications.map { it.id }.indexOf(MediaPlaybackService.NOTIFICATION_ID)
            if (index >= 0) {
                addAudioPlayerMini()
                FragmentAnimations.animateIn(supportFragmentManager,
                        audioPlayerMiniFragment)
                // observeAccountEvents is called on both exits, so the subscriptions are
                // registered whichever branch runs.
                observeAccountEvents()
                return
            }
        }

        FragmentAnimations.animateOut(this,
                supportFragmentManager,
                audioPlayerMiniFragment)

        observeAccountEvents()
    }

    override fun onStart() {
        super.onStart()

        // The observer is bound to this activity and removed in onStop, so changes in running
        // state toggle the mini player only while the activity is started.
        MediaPlaybackService.ServiceController.runningLiveData.observe(this, {
            if (it) {
                addAudioPlayerMini()
                FragmentAnimations.animateIn(supportFragmentManager,
                        audioPlayerMiniFragment)
            } else {
                FragmentAnimations.animateOut(this,
                        supportFragmentManager, audioPlayerMiniFragment)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        MediaPlaybackService.ServiceController.runningLiveData.removeObservers(this)
    }

    override fun initialize() {
        dependencies = Injector.builder()
                .appComponent(App.appComponent)
                .build()
    }

    /**
     * Selecting the tab already shown does nothing, so the existing fragment and its state are
     * kept.
     */
    override fun onTabSelected(tabId: Int) {
        val clickedTabType = TabType.fromId(tabId)
        if (currentTabType != clickedTabType) {
            navigateToTab(clickedTabType)
        }
    }

    override fun shouldInterceptTabSelection(oldTabPosition: Int,
                                             newTabPosition: Int): Boolean {
        // Maps the new position through TabType.fromId. Returning true for Join opens the signup
        // plans and stops the bottom bar from switching to that tab.
        val clickedType = TabType.fromId(newTabPosition)
        if (clickedType == TabType.Join) {
            startActivity(Intent(this@MainActivity,
                    SignupPlansActivity::class.java))
            return true
        }
        return false
    }

    private fun addAudioPlayerMini() {
        // Each call creates a new player fragment that replaces whatever is in the container. It
        // is added hidden so that the animateIn which follows can reveal it.
        audioPlayerMiniFragment = AudioPlayerMiniFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.audio_player_mini_container, audioPlayerMiniFragment!!)
                .hide(audioPlayerMiniFragment!!)
                .commit()
    }

    private fun setupClickListeners() {
        searchButton.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        orderOptionButton.setOnClickListener {
            showOrderDialog()
        }
    }

    private fun hideOrderOptionBar() {
        // Does nothing if no bar fragment was ever shown. Otherwise it fades the fragment out and
        // collapses its container so the bar takes no space.
        orderOptionFragment?.let {
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out)
                    .hide(it)
                    .commit()
            findViewById<FrameLayout>(R.id.order_option_bar).visibility = View.GONE
        }
    }

    private val isCoach: Boolean
        get() = dependencies?.userProvider?.isCoach ?: false

    private val isLoggedIn: Boolean
        get() = dependencies?.userProvider?.isLoggedIn ?: false

    private fun navigateToTab(tabType: TabType) {
        // Tabs without a label, such as Join, get an empty title.
        val title = tabLabels[tabType]
        setScreenTitle(title.orEmpty())

        // The PlusOne, Note and MasterClass feeds get the current orderOption, while Featured and
        // Notifications use mixed feeds without it. Any other tab type yields null; the container
        // is then left unchanged, but the tab still becomes current.
        val fragment: Fragment? = when (tabType) {
            TabType.PlusOne ->
                FeedFragment.newInstance(PostType.PlusOne, orderOption)
            TabType.Note ->
                FeedFragment.newInstance(PostType.Note, orderOption)
            TabType.MasterClass ->
                FeedFragment.newInstance(PostType.MasterClass, orderOption)
            TabType.Coach ->
                CoachProgramFragment()
            TabType.Featured ->
                FeedFragment.newMixedInstance(FeedType.featured)
            TabType.MyList -> MyListFragment()
            TabType.Offline ->
                app.feed3.FeedFragment()
            TabType.Notifications ->
                FeedFragment.newMixedInstance(FeedType.announcements)
            else -> null
        }

        val previousFragment = currentFragment

        // Order matters here: state is saved under the old currentTabType before that field is
        // overwritten. Only app.feed2 FeedFragment instances are saved, so the Offline feed keeps
        // no state. For example, leaving Note for Featured stores the Note state under Note.
        if (previousFragment is FeedFragment) {
            saveFragmentState(currentTabType, previousFragment)
        }

        currentTabType = tabType
        currentFragment = fragment

        // The state must be restored before the transaction below adds the fragment, because
        // setInitialSavedState only applies to a fragment that is not yet added. For example,
        // returning to Note removes its stored state and hands it to the new instance.
        if (fragment is FeedFragment) {
            restoreFragmentState(tabType, fragment)
        }

        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.feed_fragment_container, fragment)
            transaction.commit()
        }

        // Toolbar actions follow the requested tab even when no fragment was built.
        updateToolbarActions(tabType)
    }

    private fun observeAccountEvents() {
        val expired = EventBus.eventSubject
                .ofType(UserAccountEvent.Expired::class.java)
                .subscribe {
                    // When the account has expired, the user is prompted to log in again.
                    LoginDialogFragment.show(supportFragmentManager, this)
                }

        expired.registerSubscriber(this)

        val updated = EventBus.eventSubject
                .ofType(UserAccountEvent.Updated::class.java)
                .subscribe {
                    // On an account update the tab set is rebuilt for the current role. A user
                    // left on the other role's start tab is moved: a new coach on Featured goes to
                    // Coach, and a former coach on Coach goes to Featured.
                    if (isCoach) {
                        bottomBar.setItems(R.xml.bottom_bar_tabs_coach)
                        if (currentTabType == TabType.Featured) {
                            navigateToTab(TabType.Coach)
                        }
                    } else {
                        bottomBar.setItems(R.xml.bottom_bar_tabs_logged_in)
                        if (currentTabType == TabType.Coach) {
                            navigateToTab(TabType.Featured)
                        }
                    }
                }
        updated.registerSubscriber(this)
    }

    private fun navigateToCurrentTab() {
        navigateToTab(currentTabType)
    }

    private fun restoreFragmentState(tabType: TabType, fragment: FeedFragment) {
        // Uses remove rather than get, so a stored state is applied once and then discarded.
        val initialState: SavedState? = savedStates.remove(tabType)
        if (initialState != null) {
            fragment.setInitialSavedState(initialState)
        }
    }

    private fun saveFragmentState(tabType: TabType,
                                  fragment: FeedFragment) {
        // saveFragmentInstanceState needs a fragment the manager currently holds, so it is called
        // only when a fragment is still found at this fragment's id. A null result stores nothing.
        if (supportFragmentManager.findFragmentById(fragment.id) != null) {
            supportFragmentManager.saveFragmentInstanceState(
                    fragment)
                    ?.let {
                        savedStates.put(tabType, it)
                    }
        }
    }

    /**
     * Rebuilding the current tab passes the new option to a fresh feed fragment. Because
     * navigateToTab saves and then restores under the same tab type, the old fragment's state
     * carries over to the new one.
     */
    private fun setOrderOption(orderOption: OrderOption?) {
        this.orderOption = orderOption
        navigateToCurrentTab()
        if (orderOption == null) {
            hideOrderOptionBar()
        } else {
            showOrderOptionBar(orderOption)
        }
    }

    private fun showDebugBuildNotice() {
        if (Clock.isDebugBuild(this)) {
            Toast.makeText(
                    this,
                    "Debug Build",
                    Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun showOrderOptionBar(orderOption: OrderOption) {
        // The bar text combines the field's description with that field's wording for the chosen
        // mode, formatted through R.string.selected_order_by_field.
        val groupBy = orderOption.field
        val groupByDesc = groupBy.description
        val sortOrderDesc = groupBy.preferredOrderModeDescription(
                orderOption.mode
        )
        val message = getString(R.string.selected_order_by_field,
                groupByDesc, sortOrderDesc)
        orderOptionFragment = MessageFragment.newInstance(message)

        orderOptionFragment?.let {
            // Tapping the message reopens the order dialog. Dismissing it clears the option, which
            // rebuilds the tab and hides the bar.
            it.setMessageClickListener { showOrderDialog() }
            it.setDismissListener { setOrderOption(null) }

            supportFragmentManager.beginTransaction()
                    .replace(R.id.order_option_bar, orderOptionFragment!!)
                    .show(orderOptionFragment!!)
                    .commit()

            findViewById<FrameLayout>(R.id.order_option_bar).visibility = View.VISIBLE
        }
    }

    private fun showOrderDialog() {
        // The dialog starts from the current option and passes the user's choice to
        // setOrderOption.
        OrderDialogs.createOrderDialog(this, orderOption) {
            setOrderOption(it)
        }.show()
    }

    /**
     * Search and ordering are each toggled on their own, based on the tab type's
     * availableToolbarActions.
     */
    fun updateToolbarActions(tabType: TabType) {
        if (tabType.availableToolbarActions.contains(ToolbarAction.SEARCH)) {
            showSearchAction()
        } else {
            hideSearchAction()
        }

        if (tabType.availableToolbarActions.contains(ToolbarAction.ORDERING)) {
            showOrderAction()
        } else {
            hideOrderAction()
        }
    }

    companion object {

        /**
         * These labels are used as screen titles. Any TabType missing here shows an empty title.
         */
        private val tabLabels: Map<TabType, String> = buildLabels()

        private fun buildLabels(): Map<TabType, String> {
            val labels = HashMap<TabType, String>()
            labels[TabType.PlusOne] = "+1"
            labels[TabType.Note] = "Notes"
            labels[TabType.MasterClass] = "Classes"
            labels[TabType.Coach] = "Coach"
            labels[TabType.Featured] = "Featured"
            labels[TabType.Offline] = "Offline"
            labels[TabType.Notifications] = "Notifications"
            labels[TabType.MyList] = "My Lists"
            return labels
        }
    }
}
