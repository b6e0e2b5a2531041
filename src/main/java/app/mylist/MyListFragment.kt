/*
 * Shows a view pager with one page per list filter and restores which page was selected. The
 * selected page is stored in two places. The ViewModel's saved state is written on pause and read
 * on resume. The instance-state bundle is read in onViewCreated. Because onResume runs after
 * onViewCreated, its value is the one that ends up shown.
 */
package app.mylist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.binding.TabbedPagerBinding
import app.tracking.StringResources

class MyListFragment : Fragment(), StringResources {

    private val viewModel: MyListViewModel by viewModels()
    private lateinit var myListCollectionPagerAdapter: MyListPagerAdapter
    private var _binding: TabbedPagerBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding: TabbedPagerBinding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = TabbedPagerBinding.inflate(inflater, container, false)
        // Uses the child fragment manager so the page fragments are nested in this fragment. It
        // passes this fragment so page titles can be resolved.
        myListCollectionPagerAdapter = MyListPagerAdapter(childFragmentManager, this)
        binding.viewPager.adapter = myListCollectionPagerAdapter
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so a fragment on the back stack does not keep a destroyed view
        // alive.
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        viewModel.saveCurrentItem(binding.viewPager.currentItem)
    }

    override fun onResume() {
        super.onResume()
        binding.viewPager.currentItem = viewModel.getCurrentItem()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without a view (the fragment on the back stack) there is no page to save.
        _binding?.let { outState.putInt("lastCurrentItem", it.viewPager.currentItem) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to page 0, the Favorite list, when there is no saved state.
        binding.viewPager.currentItem = savedInstanceState?.getInt("lastCurrentItem") ?: 0
    }
}
