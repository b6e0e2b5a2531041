/*
 * Binds the search results layout. inflate builds search_results and hands it to bind, which finds
 * the results list and the count text under a LinearLayout root. The instance only holds
 * references and does no work on the views. A missing child ends binding with a
 * NullPointerException, and a wrong root type with a ClassCastException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

/**
 * Typed handles for search_results (SearchFragment), whose root is a LinearLayout.
 */
public final class SearchResultsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView resultsCountTextView;

  private SearchResultsBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView recyclerView,
      @NonNull TextView resultsCountTextView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.resultsCountTextView = resultsCountTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and adds to parent only on request. parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static SearchResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached even when attachToParent is true, so addView below is the
    // only attach while parent still lends its layout params.
    View root = inflater.inflate(R.layout.search_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing child ends the block with id set to the absent one. The root cast fails if the
   * layout root is not a LinearLayout.
   */
  @NonNull
  public static SearchResultsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The ID here is recyclerView, while sync_feed looks up recycler_view instead, so the two
      // IDs are not interchangeable.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.results_count_text_view;
      TextView resultsCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (resultsCountTextView == null) {
        break missingId;
      }

      return new SearchResultsBinding((LinearLayout) rootView, recyclerView, resultsCountTextView);
    }
    // getResourceName turns the numeric id into its readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
