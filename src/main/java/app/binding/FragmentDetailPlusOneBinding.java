/*
 * Gives typed access to the views of the fragment_detail_plus_one layout, whose top view is a
 * NestedScrollView. inflate builds the tree and passes it to bind. bind checks 19 required
 * children by resource ID in a fixed order and throws a NullPointerException naming the first one
 * it cannot find. On success the private constructor stores the views in public final fields, and
 * the instance holds nothing else.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import me.optimize.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Built only through bind; every public field is set exactly once and refers to a view found under
 * the root.
 */
public final class FragmentDetailPlusOneBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton completeButton;

  @NonNull
  public final TextView contentTextView;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final ImageButton favoriteButton;

  @NonNull
  public final Button listenButton;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final Button meditationListenButton;

  /**
   * Filled from R.id.mylist_progress_bar; the field's spelling differs from the ID, which matters
   * when searching the layout for it.
   */
  @NonNull
  public final ProgressBar myListProgressBar;

  @NonNull
  public final ImageButton playVideoButton;

  @NonNull
  public final RecyclerView relatedContentRecyclerView;

  @NonNull
  public final TextView relatedContentTextView;

  @NonNull
  public final Button reloadButton;

  @NonNull
  public final ImageButton saveButton;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final ImageView thumbnailImageView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Button worksheetButton;

  /**
   * relatedContentGroup is a parameter with no field behind it. bind still requires that view, so
   * removing it from the layout makes binding fail.
   */
  private FragmentDetailPlusOneBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageButton completeButton, @NonNull TextView contentTextView,
      @NonNull TextView errorTextView, @NonNull ImageButton favoriteButton,
      @NonNull Button listenButton, @NonNull ProgressBar loadingView,
      @NonNull Button meditationListenButton, @NonNull ProgressBar myListProgressBar,
      @NonNull ImageButton playVideoButton, @NonNull LinearLayout relatedContentGroup,
      @NonNull RecyclerView relatedContentRecyclerView,
      @NonNull TextView relatedContentTextView, @NonNull Button reloadButton,
      @NonNull ImageButton saveButton, @NonNull TextView subtitleTextView, @NonNull Button syncButton,
      @NonNull ImageView thumbnailImageView, @NonNull TextView titleTextView,
      @NonNull Button worksheetButton) {
    this.rootView = rootView;
    this.completeButton = completeButton;
    this.contentTextView = contentTextView;
    this.errorTextView = errorTextView;
    this.favoriteButton = favoriteButton;
    this.listenButton = listenButton;
    this.loadingView = loadingView;
    this.meditationListenButton = meditationListenButton;
    this.myListProgressBar = myListProgressBar;
    this.playVideoButton = playVideoButton;
    this.relatedContentRecyclerView = relatedContentRecyclerView;
    this.relatedContentTextView = relatedContentTextView;
    this.reloadButton = reloadButton;
    this.saveButton = saveButton;
    this.subtitleTextView = subtitleTextView;
    this.syncButton = syncButton;
    this.thumbnailImageView = thumbnailImageView;
    this.titleTextView = titleTextView;
    this.worksheetButton = worksheetButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the NestedScrollView given to bind; when the binding was made with attachToParent
    // false, this is the view to place in the hierarchy.
    return rootView;
  }

  /**
   * Inflates and binds in one call; if attachToParent is true, parent must not be null, because
   * addView is called on it.
   */
  @NonNull
  public static FragmentDetailPlusOneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root instead of parent and still lets parent
    // supply layout parameters; attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_detail_plus_one, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can bind a tree inflated elsewhere, as long as it comes from this layout: rootView must be a
   * NestedScrollView, or the cast at the end throws ClassCastException.
   */
  @NonNull
  public static FragmentDetailPlusOneBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks out of this labeled block to the throw below, with id holding the ID
    // just searched. If only worksheet_button were absent, all 18 earlier lookups would pass and
    // the message would name worksheet_button.
    missingId: {
      // Most IDs in this layout are snake_case, while errorTextView and reloadButton are
      // camelCase; the fields use camelCase throughout.
      id = R.id.complete_button;
      ImageButton completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      id = R.id.content_text_view;
      TextView contentTextView = ViewBindings.findChildViewById(rootView, id);
      if (contentTextView == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.favorite_button;
      ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.listen_button;
      Button listenButton = ViewBindings.findChildViewById(rootView, id);
      if (listenButton == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.meditation_listen_button;
      Button meditationListenButton = ViewBindings.findChildViewById(rootView, id);
      if (meditationListenButton == null) {
        break missingId;
      }

      id = R.id.mylist_progress_bar;
      ProgressBar myListProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (myListProgressBar == null) {
        break missingId;
      }

      id = R.id.play_video_button;
      ImageButton playVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (playVideoButton == null) {
        break missingId;
      }

      // relatedContentGroup must be present for bind to succeed, though the instance does not keep
      // it.
      id = R.id.related_content_group;
      LinearLayout relatedContentGroup = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentGroup == null) {
        break missingId;
      }

      id = R.id.related_content_recycler_view;
      RecyclerView relatedContentRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentRecyclerView == null) {
        break missingId;
      }

      id = R.id.related_content_text_view;
      TextView relatedContentTextView = ViewBindings.findChildViewById(rootView, id);
      if (relatedContentTextView == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      ImageButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.subtitle_text_view;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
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

      id = R.id.title_text_view;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.worksheet_button;
      Button worksheetButton = ViewBindings.findChildViewById(rootView, id);
      if (worksheetButton == null) {
        break missingId;
      }

      // Reached only when all 19 views were found. Arguments are passed by position, so their
      // order must match the constructor's parameters, including relatedContentGroup, which has no
      // field.
      return new FragmentDetailPlusOneBinding((NestedScrollView) rootView, completeButton,
          contentTextView, errorTextView, favoriteButton, listenButton, loadingView,
          meditationListenButton, myListProgressBar, playVideoButton, relatedContentGroup,
          relatedContentRecyclerView, relatedContentTextView, reloadButton, saveButton,
          subtitleTextView, syncButton, thumbnailImageView, titleTextView, worksheetButton);
    }
    // getResourceName gives the full package:type/entry name of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
