/*
 * Holds typed references to the compact player layout, fragment_audio_player_mini. Its
 * RelativeLayout root contains a play toggle, a stop button, two text lines and a thumbnail.
 * inflate builds the layout and passes its root to bind. bind looks up the five children in order
 * and throws, naming the first absent one, so any returned binding has all five views set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

public final class MiniAudioPlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton playToggleButton;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final ImageView thumbnailImageView;

  @NonNull
  public final TextView titleTextView;

  private MiniAudioPlayerBinding(@NonNull final RelativeLayout rootView,
      @NonNull final ImageButton playToggleButton, @NonNull final ImageButton stopButton,
      @NonNull final TextView subtitleTextView, @NonNull final ImageView thumbnailImageView,
      @NonNull final TextView titleTextView) {
    this.rootView = rootView;
    this.playToggleButton = playToggleButton;
    this.stopButton = stopButton;
    this.subtitleTextView = subtitleTextView;
    this.thumbnailImageView = thumbnailImageView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MiniAudioPlayerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating without attaching and then calling addView keeps the layout root as the returned
    // view. With attachToRoot true, the inflater would return parent instead, and bind would
    // search and cast the wrong view.
    final View root = inflater.inflate(R.layout.fragment_audio_player_mini, parent, false);
    // Attaching calls addView on parent directly, so parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MiniAudioPlayerBinding bind(@NonNull final View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // Breaking out of this block skips the constructor call and leaves id on the view that failed,
    // for the error message below.
    missingId: {
      id = R.id.playToggleButton;
      final ImageButton playToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (playToggleButton == null) {
        break missingId;
      }

      id = R.id.stopButton;
      final ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      final TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.thumbnailImageView;
      final ImageView thumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      final TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root must be a RelativeLayout. A layout with a different root type passes every lookup
      // but fails this cast.
      return new MiniAudioPlayerBinding((RelativeLayout) rootView, playToggleButton, stopButton,
          subtitleTextView, thumbnailImageView, titleTextView);
    }
    // id still holds the first missing view's id. For example, if only stopButton is absent,
    // playToggleButton passes and the message names stopButton.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
