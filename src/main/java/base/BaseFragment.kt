package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

/**
 * Base class for fragments with view models.
 */
abstract class BaseFragment<VM : ViewModel, VB : ViewBinding> : Fragment() {

    /**
     * View binding for the fragment
     */
    var binding: VB? = null
        /**
         * Set only between onCreateView and onDestroyView; null outside that window.
         */
        private set

    private var firstCreation = false

    /**
     * View model, created once the activity has been created.
     */
    lateinit var viewModel: VM

    private var viewModelProviderInstance: ViewModelProvider? = null

    /**
     * Lazy-loaded view model provider.
     */
    val viewModelProvider: ViewModelProvider
        get() {
            // Created on first access, then reused for the rest of the fragment's life.
            if (viewModelProviderInstance == null) {
                viewModelProviderInstance = createViewModelProvider()
            }
            return viewModelProviderInstance!!
        }

    /**
     * Whether or not this is the first time the fragment has been created
     */
    val isFirstCreation: Boolean
        get() = firstCreation

    /**
     * Override this to provide the [ViewModelProvider]
     * returned by [viewModelProvider]
     */
    abstract fun createViewModelProvider(): ViewModelProvider

    /**
     * Override to provide a viewmodel
     */
    abstract fun createViewModel(): VM

    /**
     * Override to provide a binding root [VB]
     */
    abstract fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): VB

    /**
     * Override to initially layout views
     */
    abstract fun setUpViews()

    /**
     * Override to setup listeners
     */
    abstract fun setUpListeners()

    /**
     * Override to read arguments passed to fragment
     */
    abstract fun readArguments(args: Bundle)

    /**
     * Override to restore saved state
     */
    open fun restoreState(state: Bundle) {

    }

    /**
     * Override to observe public data from the view model
     */
    abstract fun observeViewModel()

    /**
     * viewModel exists before setUpViews runs, so views may read it.
     */
    private fun initializeFragment() {
        viewModel = createViewModel()

        setUpViews()
    }

    /**
     * Order: view model and views first, then saved state, and observing starts last so restored
     * state is in place. setUpListeners already ran in onViewCreated, before viewModel was
     * assigned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initializeFragment()

        savedInstanceState?.let { restoreState(it) }

        observeViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays false when restoring from saved state.
        if (savedInstanceState == null) {
            firstCreation = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinding = inflateBinding(inflater, container, savedInstanceState)
        binding = viewBinding
        // Arguments are read once binding is set, so readArguments may use it; skipped when none
        // were passed.
        arguments?.let { readArguments(it) }
        return viewBinding.root
    }

    override fun onDestroyView() {
        // Clears the binding so the destroyed views aren't kept while the fragment lives on.
        binding = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpListeners()
    }
}
