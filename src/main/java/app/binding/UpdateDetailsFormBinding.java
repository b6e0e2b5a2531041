/*
 * Binds the update-details form. inflate builds update_details_form and hands it to bind, which
 * finds the progress bar, the submit button and the details list under a LinearLayout root and
 * stores them in final fields, so later access needs no lookups. The first child that cannot be
 * found stops binding with a NullPointerException naming its ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

/**
 * Typed handles for update_details_form (ProfileFragment), whose root is a LinearLayout.
 */
public final class UpdateDetailsFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final RecyclerView updateDetailsRecyclerView;

  private UpdateDetailsFormBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar loadingView,
      @NonNull Button submitButton, @NonNull RecyclerView updateDetailsRecyclerView) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.submitButton = submitButton;
    this.updateDetailsRecyclerView = updateDetailsRecyclerView;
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
  public static UpdateDetailsFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, with parent lending layout params. addView below attaches
    // it at most once, and only when asked.
    View root = inflater.inflate(R.layout.update_details_form, parent, false);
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
  public static UpdateDetailsFormBinding bind(@NonNull View rootView) {
    // Tracks the lookup in progress. On a break, it is the ID whose lookup came back null.
    int id;
    missingId: {
      // Uses the loadingView ID. The lookup order is loadingView, submit_button, then
      // update_details_recycler_view, so when several are absent the first in that order is
      // reported.
      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.submit_button;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.update_details_recycler_view;
      RecyclerView updateDetailsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (updateDetailsRecyclerView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three children exist.
      return new UpdateDetailsFormBinding((LinearLayout) rootView, loadingView, submitButton,
          updateDetailsRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
