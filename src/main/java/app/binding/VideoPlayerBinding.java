/*
 * Binds the activity_video_player screen, a ConstraintLayout root wrapping one ExoPlayer
 * StyledPlayerView. inflate builds the layout and passes its root to bind. bind throws, naming
 * playerView, if that child is absent, and otherwise returns a binding holding it.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import me.optimize.R;

public final class VideoPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final StyledPlayerView playerView;

  private VideoPlayerBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final StyledPlayerView playerView) {
    this.rootView = rootView;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoPlayerBinding inflate(@NonNull final LayoutInflater inflater) {
    // Passes a null parent and false, so nothing is attached and the null parent is never used.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoPlayerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Unattached inflation keeps root as the layout root for bind. addView then attaches it when
    // asked, which needs a non-null parent.
    final View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoPlayerBinding bind(@NonNull final View rootView) {
    // Look up the required child; if it is missing, it is reported by its resource name.
    int id;
    missingId: {
      id = R.id.playerView;
      final StyledPlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws.
      return new VideoPlayerBinding((ConstraintLayout) rootView, playerView);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
