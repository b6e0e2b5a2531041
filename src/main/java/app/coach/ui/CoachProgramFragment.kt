/*
 * Shows the coach program in an expandable list, built from a CoachSessionPlan made of the
 * account's coach classes, its expiry flag and the feature manager. observeViewModel creates and
 * attaches the adapter, and onResume later rebuilds the plan and hides the loading view. While the
 * fragment is resumed it listens on the EventBus for account updates and rebuilds the plan on each
 * one; onPause drops that subscription.
 */
package app.coach.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import app.account.UserAccountEvent
import app.binding.CoachProgramBinding
import app.features.FeatureManager
import base.BaseFragment
import base.Injector
import eventbus.EventBus
import eventbus.registerSubscriber
import me.optimize.App
import me.optimize.features.coach.CoachSessionPlan

/*
 * Presents the coach program to the user
 */
class CoachProgramFragment : BaseFragment<CoachProgramViewModel, CoachProgramBinding>() {

    /**
     * Adapter to display list of coach modules
     */
    private lateinit var adapter: CoachProgramAdapter

    /**
     * Built on first access from the app component, so the repository is not looked up until
     * something needs it.
     */
    private val userProviderLazy = lazy {
        Injector.builder().appComponent(App.appComponent).build().userProvider
    }

    private val userProvider: AccountRepository by userProviderLazy

    private val featuresManagerLazy = lazy {
        App.appComponent.featureManager
    }

    private val featuresManager: FeatureManager by featuresManagerLazy

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?,
                                savedInstanceState: Bundle?): CoachProgramBinding {
        return CoachProgramBinding.inflate(inflater, container, false)
    }

    override fun readArguments(args: Bundle) {
    }

    override fun createViewModelProvider(): ViewModelProvider {
        // The factory hands the account repository to each view model it creates.
        val vmFactory = CoachProgramViewModel.CoachProgramViewModelFactory(userProvider)
        return ViewModelProvider(this, vmFactory)
    }

    override fun setUpViews() {
    }

    override fun createViewModel(): CoachProgramViewModel {
        return viewModelProvider.get(CoachProgramViewModel::class.java)
    }

    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // The subscription is registered against this fragment so that EventBus.unregister in
        // onPause can remove it; a new one is made on every resume.
        EventBus.eventSubject.ofType(UserAccountEvent.Updated::class.java)
                .subscribe { event -> onUserAccountUpdated(this, event) }
                .registerSubscriber(this)

        // Rebuilding here picks up any account changes that happened while the fragment was
        // paused.
        adapter.update(CoachSessionPlan(userProvider.coachClasses, userProvider.isCoachExpired, featuresManager))

       binding?.loadingView?.visibility = View.GONE
    }

    override fun setUpListeners() {
    }

    override fun observeViewModel() {
        // Skips adapter setup when the fragment is not attached to a context.
        val context = context ?: return
        adapter = CoachProgramAdapter(context,
                CoachSessionPlan(userProvider.coachClasses, userProvider.isCoachExpired, featuresManager))
        binding?.expandableListView?.setAdapter(adapter)
    }

    /*
     * User account update callback
     */
    private fun onUserAccountUpdated(fragment: CoachProgramFragment, event: UserAccountEvent.Updated) {
        // Events that arrive once the fragment has no context are ignored; the fragment argument
        // is always this fragment.
        fragment.context ?: return
        adapter.update(CoachSessionPlan(userProvider.coachClasses, userProvider.isCoachExpired, featuresManager))
    }
}
