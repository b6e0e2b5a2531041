/*
 * Gives typed access to the views of the fragment_detail_note layout, whose top view is a
 * NestedScrollView. inflate creates the view tree and hands it to bind. bind looks up 23 required
 * children by resource ID in a fixed order and throws a NullPointerException naming the first one
 * that is absent. Otherwise it builds an instance through the private constructor, and that object
 * only holds the found views in final fields.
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

import com.google.android.flexbox.FlexboxLayout;

import me.optimize.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * All fields are public and final. An instance can only be made by bind, which ensures every field
 * refers to a view found in the tree.
 */
public final class FragmentDetailNoteBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView authorTextView;

  @NonNull
  public final ImageButton completeButton;

  @NonNull
  public final Button connectButton;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final ImageButton favoriteButton;

  @NonNull
  public final Button getButton;

  @NonNull
  public final Button listenButton;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final ProgressBar myListLoadingView;

  @NonNull
  public final TextView quoteAuthorTextView;

  @NonNull
  public final TextView quoteTextView;

  @NonNull
  public final Button readButton;

  @NonNull
  public final Button reloadButton;

  @NonNull
  public final ImageButton saveButton;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final FlexboxLayout tagsContainer;

  @NonNull
  public final ImageView thumbnailImageView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Button watchButton;

  /**
   * Typed as plain View, so bind accepts any view class under R.id.watch_listen_spacer; callers
   * can use only View methods on it without casting.
   */
  @NonNull
  public final View watchListenSpacer;

  /**
   * Takes infoViewGroup among its parameters but stores no field for it; the view still has to
   * exist, because bind looks it up before calling here.
   */
  private FragmentDetailNoteBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView authorTextView, @NonNull ImageButton completeButton,
      @NonNull Button connectButton, @NonNull TextView descriptionTextView,
      @NonNull TextView errorTextView, @NonNull ImageButton favoriteButton,
      @NonNull Button getButton, @NonNull LinearLayout infoViewGroup,
      @NonNull Button listenButton, @NonNull ProgressBar loadingView,
      @NonNull ProgressBar myListLoadingView, @NonNull TextView quoteAuthorTextView,
      @NonNull TextView quoteTextView, @NonNull Button readButton, @NonNull Button reloadButton,
      @NonNull ImageButton saveButton, @NonNull TextView subtitleTextView,
      @NonNull Button syncButton, @NonNull FlexboxLayout tagsContainer,
      @NonNull ImageView thumbnailImageView, @NonNull TextView titleTextView,
      @NonNull Button watchButton, @NonNull View watchListenSpacer) {
    this.rootView = rootView;
    this.authorTextView = authorTextView;
    this.completeButton = completeButton;
    this.connectButton = connectButton;
    this.descriptionTextView = descriptionTextView;
    this.errorTextView = errorTextView;
    this.favoriteButton = favoriteButton;
    this.getButton = getButton;
    this.listenButton = listenButton;
    this.loadingView = loadingView;
    this.myListLoadingView = myListLoadingView;
    this.quoteAuthorTextView = quoteAuthorTextView;
    this.quoteTextView = quoteTextView;
    this.readButton = readButton;
    this.reloadButton = reloadButton;
    this.saveButton = saveButton;
    this.subtitleTextView = subtitleTextView;
    this.syncButton = syncButton;
    this.tagsContainer = tagsContainer;
    this.thumbnailImageView = thumbnailImageView;
    this.titleTextView = titleTextView;
    this.watchButton = watchButton;
    this.watchListenSpacer = watchListenSpacer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it. With
   * false, parent may be null, and only the returned binding refers to the new tree.
   */
  @NonNull
  public static FragmentDetailNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from returning parent, so root is always the layout's own
    // NestedScrollView, which bind casts; attaching is done by hand on the next lines.
    View root = inflater.inflate(R.layout.fragment_detail_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the NestedScrollView root of this layout: the final cast throws
   * ClassCastException otherwise, but only after all 23 lookups have succeeded.
   */
  @NonNull
  public static FragmentDetailNoteBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this labeled block and skips the return, while id still
    // holds the ID searched last. For example, a layout lacking the read button breaks with id
    // equal to R.id.read_button, and the later lookups never run.
    missingId: {
      id = R.id.authorTextView;
      TextView authorTextView = ViewBindings.findChildViewById(rootView, id);
      if (authorTextView == null) {
        break missingId;
      }

      id = R.id.completeButton;
      ImageButton completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      // Resource IDs here mix snake_case, such as connect_button, get_button and listen_button,
      // with camelCase, while every field name is camelCase; a renamed ID has to be changed here,
      // not only in the field.
      id = R.id.connect_button;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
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

      id = R.id.favoriteButton;
      ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.get_button;
      Button getButton = ViewBindings.findChildViewById(rootView, id);
      if (getButton == null) {
        break missingId;
      }

      // infoViewGroup is required like the others, even though the instance keeps no reference to
      // it.
      id = R.id.info_view_group;
      LinearLayout infoViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (infoViewGroup == null) {
        break missingId;
      }

      id = R.id.listen_button;
      Button listenButton = ViewBindings.findChildViewById(rootView, id);
      if (listenButton == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.myListLoadingView;
      ProgressBar myListLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (myListLoadingView == null) {
        break missingId;
      }

      id = R.id.quoteAuthorTextView;
      TextView quoteAuthorTextView = ViewBindings.findChildViewById(rootView, id);
      if (quoteAuthorTextView == null) {
        break missingId;
      }

      id = R.id.quoteTextView;
      TextView quoteTextView = ViewBindings.findChildViewById(rootView, id);
      if (quoteTextView == null) {
        break missingId;
      }

      id = R.id.read_button;
      Button readButton = ViewBindings.findChildViewById(rootView, id);
      if (readButton == null) {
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

      id = R.id.sync_button;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.tags_container;
      FlexboxLayout tagsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tagsContainer == null) {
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

      id = R.id.watch_button;
      Button watchButton = ViewBindings.findChildViewById(rootView, id);
      if (watchButton == null) {
        break missingId;
      }

      id = R.id.watch_listen_spacer;
      // View is the type argument here, so any view class with this ID satisfies the lookup.
      View watchListenSpacer = ViewBindings.findChildViewById(rootView, id);
      if (watchListenSpacer == null) {
        break missingId;
      }

      // Arguments are passed by position, and several share a type such as Button or TextView, so
      // swapping two of them compiles yet binds the wrong views.
      return new FragmentDetailNoteBinding((NestedScrollView) rootView, authorTextView,
          completeButton, connectButton, descriptionTextView, errorTextView, favoriteButton,
          getButton, infoViewGroup, listenButton, loadingView, myListLoadingView, quoteAuthorTextView,
          quoteTextView, readButton, reloadButton, saveButton, subtitleTextView, syncButton,
          tagsContainer, thumbnailImageView, titleTextView, watchButton, watchListenSpacer);
    }
    // Converts the integer ID into its package:type/entry resource name, so the exception message
    // identifies the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so no partly filled binding ever reaches a caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
