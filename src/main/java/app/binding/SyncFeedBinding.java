/*
 * Binds the synced-content feed. inflate builds the sync_feed tree and passes it to bind, which
 * looks up eight children and keeps them with the FrameLayout root: the crown image, the
 * empty-state container, the error text, two how-to texts, the progress bar, the members-only text
 * and the list. All eight are non-null once bind returns, and the binding never changes
 * afterwards. Lookups stop at the first absent child.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

/**
 * Typed handles for sync_feed (the synced-content FeedFragment), whose root is a FrameLayout.
 */
public final class SyncFeedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView crownImage;

  @NonNull
  public final LinearLayout emptyContent;

  @NonNull
  public final TextView errorView;

  @NonNull
  public final TextView howToPartTwoTextView;

  @NonNull
  public final TextView howToTextView;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final TextView membersOnlyText;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Private, so the only way in is bind, after all eight lookups have passed.
   */
  private SyncFeedBinding(@NonNull FrameLayout rootView, @NonNull ImageView crownImage,
      @NonNull LinearLayout emptyContent, @NonNull TextView errorView,
      @NonNull TextView howToPartTwoTextView, @NonNull TextView howToTextView,
      @NonNull ProgressBar loadingView, @NonNull TextView membersOnlyText,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.crownImage = crownImage;
    this.emptyContent = emptyContent;
    this.errorView = errorView;
    this.howToPartTwoTextView = howToPartTwoTextView;
    this.howToTextView = howToTextView;
    this.loadingView = loadingView;
    this.membersOnlyText = membersOnlyText;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and adds to parent only on request. parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static SyncFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then adding explicitly means parent only lends layout params unless
    // attachToParent asks for more.
    View root = inflater.inflate(R.layout.sync_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing child ends the block with id set to the absent one. The root cast fails if the
   * layout root is not a FrameLayout.
   */
  @NonNull
  public static SyncFeedBinding bind(@NonNull View rootView) {
    // Set before each lookup, so whichever lookup fails first leaves its ID here for the message.
    int id;
    missingId: {
      id = R.id.crown_image;
      ImageView crownImage = ViewBindings.findChildViewById(rootView, id);
      if (crownImage == null) {
        break missingId;
      }

      id = R.id.empty_content;
      LinearLayout emptyContent = ViewBindings.findChildViewById(rootView, id);
      if (emptyContent == null) {
        break missingId;
      }

      id = R.id.error_view;
      TextView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.how_to_part_two_text_view;
      TextView howToPartTwoTextView = ViewBindings.findChildViewById(rootView, id);
      if (howToPartTwoTextView == null) {
        break missingId;
      }

      id = R.id.how_to_text_view;
      TextView howToTextView = ViewBindings.findChildViewById(rootView, id);
      if (howToTextView == null) {
        break missingId;
      }

      // This layout uses loading_view, unlike the loadingView ID of the login and read-note
      // layouts, so IDs must match this layout's own names.
      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.members_only_text;
      TextView membersOnlyText = ViewBindings.findChildViewById(rootView, id);
      if (membersOnlyText == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      // Likewise, this layout uses recycler_view, not the recyclerView ID used by read_note and
      // search_results.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Reached only when all eight children exist. The FrameLayout cast is done last, so a
      // missing child is reported before a wrong root type.
      return new SyncFeedBinding((FrameLayout) rootView, crownImage, emptyContent, errorView,
          howToPartTwoTextView, howToTextView, loadingView, membersOnlyText, recyclerView);
    }
    // Only one ID is reported. If crown_image and members_only_text were both absent, the message
    // would name crown_image, which is tried first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
