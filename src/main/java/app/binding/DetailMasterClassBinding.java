/*
 * Binds the fragment_detail_master_class layout, rooted in a NestedScrollView, to seventeen
 * references. One of them is itself a binding: the view under the constraintButtons id is wrapped
 * by MoreGoodiesBinding, so its contents are reached through a nested object. bind looks up
 * seventeen ids in order and throws on the first absent one. inflate just creates the tree and
 * delegates to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import me.optimize.R;

/**
 * Every field is final and set only through the private constructor, which bind calls after every
 * lookup and the nested bind have returned.
 */
public final class DetailMasterClassBinding implements ViewBinding {
  private final NestedScrollView rootView;

  public final ImageButton completeButton;

  /**
   * Unlike the other fields, this holds a nested binding rather than a View; it is built from the
   * view found under the constraintButtons id.
   */
  public final MoreGoodiesBinding constraintButtons;

  public final TextView descriptionTextView;

  public final TextView errorTextView;

  public final ImageButton favoriteButton;

  public final ProgressBar loadingView;

  /**
   * loadingView and myListLoadingView are separate progress bars with distinct ids, so changing
   * the visibility of one leaves the other unchanged.
   */
  public final ProgressBar myListLoadingView;

  public final ImageButton playVideoButton;

  public final LinearLayout relatedContentGroup;

  public final RecyclerView relatedContentRecyclerView;

  public final TextView relatedContentTitleTextView;

  public final Button reloadButton;

  public final ImageButton saveButton;

  public final TextView subtitleTextView;

  public final Button syncButton;

  public final ImageView thumbnailImageView;

  public final TextView titleTextView;

  private DetailMasterClassBinding(final NestedScrollView rootView,
      final ImageButton completeButton,
      final MoreGoodiesBinding constraintButtons,
      final TextView descriptionTextView, final TextView errorTextView,
      final ImageButton favoriteButton, final ProgressBar loadingView,
      final ProgressBar myListLoadingView, final ImageButton playVideoButton,
      final LinearLayout relatedContentGroup,
      final RecyclerView relatedContentRecyclerView,
      final TextView relatedContentTitleTextView, final Button reloadButton,
      final ImageButton saveButton, final TextView subtitleTextView,
      final Button syncButton, final ImageView thumbnailImageView,
      final TextView titleTextView) {
    this.rootView = rootView;
    this.completeButton = completeButton;
    this.constraintButtons = constraintButtons;
    this.descriptionTextView = descriptionTextView;
    this.errorTextView = errorTextView;
    this.favoriteButton = favoriteButton;
    this.loadingView = loadingView;
    this.myListLoadingView = myListLoadingView;
    this.playVideoButton = playVideoButton;
    this.relatedContentGroup = relatedContentGroup;
    this.relatedContentRecyclerView = relatedContentRecyclerView;
    this.relatedContentTitleTextView = relatedContentTitleTextView;
    this.reloadButton = reloadButton;
    this.saveButton = saveButton;
    this.subtitleTextView = subtitleTextView;
    this.syncButton = syncButton;
    this.thumbnailImageView = thumbnailImageView;
    this.titleTextView = titleTextView;
  }

  @Override
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated unattached and added to parent only when attachToParent is true, so the
   * binding always wraps the inflated NestedScrollView. A true flag with a null parent throws at
   * addView.
   */
  public static DetailMasterClassBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_detail_master_class, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order and stop at the first null, so the exception names only the
   * earliest missing id. For example, if favoriteButton and syncButton are both absent, only
   * favoriteButton is reported.
   */
  public static DetailMasterClassBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.completeButton;
      ImageButton completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      id = R.id.constraintButtons;
      // The included view is typed as a plain View because it is not stored directly; it is only
      // passed on to MoreGoodiesBinding.bind.
      View constraintButtons = ViewBindings.findChildViewById(rootView, id);
      if (constraintButtons == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, so any exception it raises escapes
      // before descriptionTextView and the later ids are checked, and this method's own missing-id
      // message is never built.
      MoreGoodiesBinding binding_constraintButtons = MoreGoodiesBinding.bind(constraintButtons);

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.favoriteButton;
      ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      // Every other id in this layout is camelCase, but the progress bar is read from
      // loading_view, so a rename in the layout must change this line too.
      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.myListLoadingView;
      ProgressBar myListLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (myListLoadingView == null) {
        break missingId;
      }

      id = R.id.playVideoButton;
      ImageButton playVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (playVideoButton == null) {
        break missingId;
      }

      id = R.id.relatedContentGroup;
      LinearLayout relatedContentGroup = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentGroup == null) {
        break missingId;
      }

      id = R.id.relatedContentRecyclerView;
      RecyclerView relatedContentRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentRecyclerView == null) {
        break missingId;
      }

      id = R.id.relatedContentTitleTextView;
      TextView relatedContentTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentTitleTextView == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      ImageButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.syncButton;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.thumbnailImageView;
      ImageView thumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a NestedScrollView; any other root throws
      // ClassCastException here, after all seventeen lookups and the nested bind succeed.
      return new DetailMasterClassBinding((NestedScrollView) rootView, completeButton,
          binding_constraintButtons, descriptionTextView, errorTextView, favoriteButton, loadingView,
          myListLoadingView, playVideoButton, relatedContentGroup, relatedContentRecyclerView,
          relatedContentTitleTextView, reloadButton, saveButton, subtitleTextView, syncButton,
          thumbnailImageView, titleTextView);
    }
    // getResourceName gives package:type/entry form, so a missing save button yields a message
    // ending in ":id/saveButton" after the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
