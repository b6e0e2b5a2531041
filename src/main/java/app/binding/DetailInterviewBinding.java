/*
 * Binds the fragment_detail_interview layout, rooted in a NestedScrollView, to fourteen typed view
 * references. These are text views for title, author, description and error; a thumbnail and play
 * button; listen, share, sync and reload buttons; a progress bar; and a related-content section
 * made of a group, its title and a RecyclerView. inflate creates the tree and passes it to bind.
 * bind verifies each id in a fixed order and either builds the holder through the private
 * constructor or throws with the name of the first missing id.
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
 * Holds only final references, so each binding is tied to the one tree it was built from;
 * inflating again yields a new instance rather than updating this one.
 */
public final class DetailInterviewBinding implements ViewBinding {
  private final NestedScrollView rootView;

  public final TextView authorTextView;

  public final TextView descriptionTextView;

  public final TextView errorTextView;

  public final Button listenButton;

  public final ProgressBar loadingView;

  public final ImageButton playVideoButton;

  public final LinearLayout relatedContentGroup;

  public final RecyclerView relatedContentRecyclerView;

  public final TextView relatedContentTitleTextView;

  public final Button reloadButton;

  public final Button shareButton;

  public final Button syncButton;

  public final ImageView thumbnailImageView;

  public final TextView titleTextView;

  private DetailInterviewBinding(final NestedScrollView rootView,
      final TextView authorTextView, final TextView descriptionTextView,
      final TextView errorTextView, final Button listenButton,
      final ProgressBar loadingView, final ImageButton playVideoButton,
      final LinearLayout relatedContentGroup,
      final RecyclerView relatedContentRecyclerView,
      final TextView relatedContentTitleTextView, final Button reloadButton,
      final Button shareButton, final Button syncButton,
      final ImageView thumbnailImageView, final TextView titleTextView) {
    this.rootView = rootView;
    this.authorTextView = authorTextView;
    this.descriptionTextView = descriptionTextView;
    this.errorTextView = errorTextView;
    this.listenButton = listenButton;
    this.loadingView = loadingView;
    this.playVideoButton = playVideoButton;
    this.relatedContentGroup = relatedContentGroup;
    this.relatedContentRecyclerView = relatedContentRecyclerView;
    this.relatedContentTitleTextView = relatedContentTitleTextView;
    this.reloadButton = reloadButton;
    this.shareButton = shareButton;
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
  public static DetailInterviewBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_detail_interview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids here mix camelCase and snake_case, for example authorTextView next to listen_button, and
   * each must match the layout exactly. Lookups follow field order, so if both share_button and
   * titleTextView are missing, only share_button is reported.
   */
  public static DetailInterviewBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.authorTextView;
      TextView authorTextView = ViewBindings.findChildViewById(rootView, id);
      if (authorTextView == null) {
        break missingId;
      }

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

      id = R.id.listen_button;
      Button listenButton = ViewBindings.findChildViewById(rootView, id);
      if (listenButton == null) {
        break missingId;
      }

      // This binding reads its progress bar from loading_view, whereas the coach program and
      // create account bindings use loadingView; the field name is shared but the ids differ.
      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.play_video_button;
      ImageButton playVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (playVideoButton == null) {
        break missingId;
      }

      id = R.id.related_content_group;
      LinearLayout relatedContentGroup = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentGroup == null) {
        break missingId;
      }

      id = R.id.related_content_recycler_view;
      // The RecyclerView is only located here; no adapter or layout manager is set, so it shows no
      // items until the caller configures it.
      RecyclerView relatedContentRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentRecyclerView == null) {
        break missingId;
      }

      id = R.id.related_content_title_text_view;
      TextView relatedContentTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentTitleTextView == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.share_button;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.sync_button;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.thumbnail_image_view;
      ImageView thumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a NestedScrollView; any other root type throws
      // ClassCastException here, after all fourteen lookups succeed.
      return new DetailInterviewBinding((NestedScrollView) rootView, authorTextView,
          descriptionTextView, errorTextView, listenButton, loadingView, playVideoButton,
          relatedContentGroup, relatedContentRecyclerView, relatedContentTitleTextView, reloadButton,
          shareButton, syncButton, thumbnailImageView, titleTextView);
    }
    // getResourceName turns the first missing id into package:type/entry form. An absent
    // thumbnail, for example, produces a message ending in ":id/thumbnail_image_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
