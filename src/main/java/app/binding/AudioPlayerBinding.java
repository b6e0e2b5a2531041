/*
 * Wraps the views of the fragment_audio_player layout so callers get typed references to the full
 * player's controls without repeated lookups. The layout's root is a NestedScrollView. Callers
 * either call inflate, which builds the layout and hands its root to bind, or call bind directly
 * on a root they inflated themselves. bind resolves all thirteen child views in a fixed order and
 * throws on the first one it cannot find, so every constructed binding holds each control. The
 * fields are final and set once.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

public final class AudioPlayerBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatTextView audioTypeBox;

  @NonNull
  public final TextView authorTextView;

  @NonNull
  public final TextView currentTimeTextView;

  @NonNull
  public final TextView durationTextView;

  @NonNull
  public final AppCompatTextView errorTextView;

  @NonNull
  public final ImageButton fastForwardButton;

  @NonNull
  public final ImageButton playToggleButton;

  @NonNull
  public final ImageButton rewindButton;

  @NonNull
  public final AppCompatSeekBar seekBar;

  @NonNull
  public final Button speedToggleButton;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final ImageView thumbnailImageView;

  @NonNull
  public final TextView titleTextView;

  private AudioPlayerBinding(@NonNull final NestedScrollView rootView,
      @NonNull final AppCompatTextView audioTypeBox, @NonNull final TextView authorTextView,
      @NonNull final TextView currentTimeTextView, @NonNull final TextView durationTextView,
      @NonNull final AppCompatTextView errorTextView,
      @NonNull final ImageButton fastForwardButton, @NonNull final ImageButton playToggleButton,
      @NonNull final ImageButton rewindButton, @NonNull final AppCompatSeekBar seekBar,
      @NonNull final Button speedToggleButton, @NonNull final TextView subtitleTextView,
      @NonNull final ImageView thumbnailImageView, @NonNull final TextView titleTextView) {
    this.rootView = rootView;
    this.audioTypeBox = audioTypeBox;
    this.authorTextView = authorTextView;
    this.currentTimeTextView = currentTimeTextView;
    this.durationTextView = durationTextView;
    this.errorTextView = errorTextView;
    this.fastForwardButton = fastForwardButton;
    this.playToggleButton = playToggleButton;
    this.rewindButton = rewindButton;
    this.seekBar = seekBar;
    this.speedToggleButton = speedToggleButton;
    this.subtitleTextView = subtitleTextView;
    this.thumbnailImageView = thumbnailImageView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioPlayerBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The layout is inflated with attachToRoot false even when attaching. That way parent still
    // supplies layout parameters, but the returned view is the layout root itself rather than
    // parent, which is what bind needs for its lookups and cast.
    final View root = inflater.inflate(R.layout.fragment_audio_player, parent, false);
    // When attachToParent is true, parent must be non-null, because the view is added here by
    // hand.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioPlayerBinding bind(@NonNull final View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // The labeled block works as an all-found flag. Each failed lookup breaks out with id still
    // set to the missing view's id, and the return at the end is reached only when all lookups
    // succeed.
    missingId: {
      id = R.id.audioTypeBox;
      final AppCompatTextView audioTypeBox = ViewBindings.findChildViewById(rootView, id);
      if (audioTypeBox == null) {
        break missingId;
      }

      id = R.id.authorTextView;
      final TextView authorTextView = ViewBindings.findChildViewById(rootView, id);
      if (authorTextView == null) {
        break missingId;
      }

      id = R.id.currentTimeTextView;
      final TextView currentTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (currentTimeTextView == null) {
        break missingId;
      }

      id = R.id.durationTextView;
      final TextView durationTextView = ViewBindings.findChildViewById(rootView, id);
      if (durationTextView == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      final AppCompatTextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.fastForwardButton;
      final ImageButton fastForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (fastForwardButton == null) {
        break missingId;
      }

      id = R.id.playToggleButton;
      final ImageButton playToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (playToggleButton == null) {
        break missingId;
      }

      id = R.id.rewindButton;
      final ImageButton rewindButton = ViewBindings.findChildViewById(rootView, id);
      if (rewindButton == null) {
        break missingId;
      }

      // Lookups run in resource-name order. If both seekBar and titleTextView are missing, the
      // search stops here and the error names seekBar only.
      id = R.id.seekBar;
      final AppCompatSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.speedToggleButton;
      final Button speedToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (speedToggleButton == null) {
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

      // The cast expects the root to be a NestedScrollView. Any other root type fails here with
      // ClassCastException, even though all children were found.
      return new AudioPlayerBinding((NestedScrollView) rootView, audioTypeBox, authorTextView,
          currentTimeTextView, durationTextView, errorTextView, fastForwardButton, playToggleButton,
          rewindButton, seekBar, speedToggleButton, subtitleTextView, thumbnailImageView,
          titleTextView);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view rather than a raw integer.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
