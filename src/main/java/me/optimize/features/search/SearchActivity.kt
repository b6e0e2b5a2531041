/*
 * Hosts the search screen: a toolbar with a text field, and a SearchFragment below it, both backed
 * by a SearchViewModel. The view model's factory takes a FeedRepository that the nested provider
 * builds through the injector on first access. Editor actions from the field pass the query text
 * to the view model, and a fresh launch clears the previous search feed.
 */
package me.optimize.features.search

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.account.FeedRepository
import app.search.SearchFragment
import app.search.SearchViewModel
import app.tracking.Clock
import base.Injector
import base.BaseActivity
import me.optimize.App
import me.optimize.R

class SearchActivity : BaseActivity() {

  private lateinit var viewModel: SearchViewModel
  private lateinit var toolbar: Toolbar
  private lateinit var searchTextField: EditText

  /**
   * FeedRepositoryProvider is the lazy initializer, so the repository is built once, on first access
   * when the view model factory is created.
   */
  private val dataProvider by lazy(FeedRepositoryProvider())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search)
    toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
    // dataProvider is read here as the factory argument, so the repository is built on every
    // activity creation, even when a retained view model is returned and the factory goes unused.
    viewModel = ViewModelProvider(
      this,
      SearchViewModel.SearchViewModelFactory(dataProvider)
    ).get(
      SearchViewModel::class.java
    )
    searchTextField = findViewById(R.id.search_edit_text)
    // Every editor action runs the search and hides the keyboard; only the search action returns
    // true, so other actions still get their default handling.
    searchTextField.setOnEditorActionListener { v, actionId, event ->
      when (actionId) {
        EditorInfo.IME_ACTION_SEARCH -> {
          viewModel.search(searchTextField.text.toString())
          Clock.hideKeyboard(currentFocus, this@SearchActivity)
          true // consume.
        }
        else -> {
          viewModel.search(searchTextField.text.toString())
          Clock.hideKeyboard(currentFocus, this@SearchActivity)
          false
        }
      }
    }

    // only the first time save state scheme, otherwise
    // we can have multiple add of the same fragment
    if (savedInstanceState != null) return

    supportFragmentManager
      .beginTransaction()
      .replace(R.id.fragmentContainer, SearchFragment.newInstance())
      .commit()

    // Runs only on a fresh launch, so a view model kept across recreation keeps its results.
    viewModel.clearSearchFeed()
    searchTextField.requestFocus()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_close, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.close -> {
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * Each invoke builds a new injector component from App.appComponent; the lazy delegate calls it
   * at most once per activity.
   */
  private class FeedRepositoryProvider : () -> FeedRepository {
    override fun invoke(): FeedRepository {
      return Injector.builder()
        .appComponent(App.appComponent)
        .build()
        .feedRepository
    }
  }
}
