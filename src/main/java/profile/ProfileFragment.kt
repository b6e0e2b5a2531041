/*
 * Profile edit screen that fills three rows (first name, last name, email) from the current
 * account. On submit it asks for the password in a dialog and passes all four values to the view
 * model. Results come back as bus events rather than return values. The fragment subscribes on
 * resume and unregisters on pause and on view teardown. Each event clears the loading state and
 * shows a snackbar.
 */
package profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.auth.PasswordDialogFragment
import base.BaseFragment
import base.Injector
import app.binding.UpdateDetailsFormBinding
import com.google.android.material.snackbar.Snackbar
import eventbus.EventBus
import eventbus.registerSubscriber
import me.optimize.App
import me.optimize.R
import me.optimize.features.profile.FormFieldData

class ProfileFragment : BaseFragment<ProfileViewModel, UpdateDetailsFormBinding>() {

    /**
     * Built lazily, so whichever of createViewModelProvider or setUpListeners reads it first
     * triggers the build. Later reads reuse the same instance.
     */
    private val userProviderLazy = lazy { Injector.builder().appComponent(App.appComponent).build().userProvider }
    private val userProvider get() = userProviderLazy.value
    /**
     * Assigned in setUpListeners and read by index in showPasswordDialog. Index 0 is first name, 1
     * is last name and 2 is email, so both places must keep that order.
     */
    private lateinit var formFields: List<FormFieldData>

    override fun readArguments(args: Bundle) = Unit

    override fun observeViewModel() = Unit

    override fun setUpViews() = Unit

    /**
     * Unregisters from the bus and disposes pending updates before the view goes away, so no
     * result is handled after teardown.
     */
    override fun onDestroyView() {
        unsubscribeEvents()
        viewModel.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        unsubscribeEvents()
    }

    override fun onResume() {
        super.onResume()
        subscribeEvents()
    }

    override fun setUpListeners() {
        val user = userProvider.account
        // A missing account or empty names become empty strings, which the adapter shows as blank
        // fields with hints.
        formFields = listOf(
            FormFieldData(FormFieldData.FormType.TEXT, R.string.first_name_info_text, R.string.first_name_hint, user?.firstName.orEmpty()),
            FormFieldData(FormFieldData.FormType.TEXT,R.string.last_name_info_text, R.string.last_name_hint, user?.lastName.orEmpty()),
            FormFieldData(FormFieldData.FormType.EMAIL,R.string.email_info_text, R.string.email_input_hint, user?.email.orEmpty())
        )
        binding?.updateDetailsRecyclerView?.apply {
            adapter = FormFieldAdapter(formFields)
            layoutManager = LinearLayoutManager(context)
        }
        binding?.submitButton?.setOnClickListener { showPasswordDialog() }
    }

    fun showPasswordDialog() {
        // The callback receives the entered password. Loading is set before the request, which
        // disables the button until an event resets it.
        PasswordDialogFragment.show(parentFragmentManager, requireContext()) { passwordValue ->
            setLoading(true)
            viewModel.updateProfile(
                formFields[0].data,
                formFields[1].data,
                formFields[2].data,
                passwordValue
            )
        }
    }


    override fun inflateBinding(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): UpdateDetailsFormBinding {
        return UpdateDetailsFormBinding.inflate(inflater, container, false)
    }

    override fun createViewModel(): ProfileViewModel {
        return viewModelProvider.get(ProfileViewModel::class.java)
    }

    override fun createViewModelProvider(): ViewModelProvider {
        val factory = ProfileViewModel.ProfileViewModelFactory(userProvider)
        return ViewModelProvider(this, factory)
    }

    /**
     * Busy state disables the button, shows the loading view and empties the button label. Idle
     * state reverses all three.
     */
    private fun setLoading(loading: Boolean) {
        binding?.submitButton?.isEnabled = !loading
        binding?.loadingView?.visibility = if (loading) View.VISIBLE else View.INVISIBLE
        binding?.submitButton?.text = if (loading) "" else getString(R.string.submit)
        binding?.loadingView?.refreshDrawableState()
    }

    fun showError(e: Throwable) {
        setLoading(false)
        binding?.let {
            val message = getString(R.string.error_occurred, e.localizedMessage)
            Snackbar.make(it.updateDetailsRecyclerView, message, Snackbar.LENGTH_LONG).show()
        }
    }

    fun onRequestComplete() {
        setLoading(false)
        binding?.let {
            val message = R.string.successful_update
            Snackbar.make(it.updateDetailsRecyclerView, message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Both subscriptions are registered with this fragment as owner, the same key
     * unsubscribeEvents passes to EventBus.unregister.
     */
    private fun subscribeEvents() {
        EventBus.observe<RequestCompleteEvent>()
            .subscribe { onRequestComplete() }
            .let { it.registerSubscriber(this) }

        EventBus.observe<ShowErrorEvent>()
            .subscribe { showError(it.error) }
            .let { it.registerSubscriber(this) }
    }

    private fun unsubscribeEvents() {
        EventBus.unregister(this)
    }
}
