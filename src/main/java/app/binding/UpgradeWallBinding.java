/*
 * Binds the activity_upgrade_wall screen, a ConstraintLayout whose only child exposed as a field
 * is openMarketButton. bind requires five children (message and title text views, the button, a
 * NestedScrollView and a top guideline) and throws on the first absent one, yet the constructor
 * keeps only the button and the root. inflate builds the layout and forwards its root to bind; the
 * one-argument overload uses no parent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

public final class UpgradeWallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton openMarketButton;

  /**
   * Receives all five looked-up views but stores only openMarketButton. The text views, scroll
   * view and guideline are not reachable through this binding's fields.
   */
  private UpgradeWallBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final TextView messageTextView, @NonNull final AppCompatButton openMarketButton,
      @NonNull final NestedScrollView scrollView, @NonNull final TextView titleTextView,
      @NonNull final Guideline topGuideline) {
    this.rootView = rootView;
    this.openMarketButton = openMarketButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgradeWallBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpgradeWallBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Unattached inflation keeps root as the layout root. When parent is given, it only supplies
    // layout parameters until addView runs, which requires parent to be non-null.
    final View root = inflater.inflate(R.layout.activity_upgrade_wall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpgradeWallBinding bind(@NonNull final View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // If any lookup fails, control jumps past the constructor with id naming that view. For
    // example, a layout lacking top_guideline passes four checks and then throws naming it.
    missingId: {
      id = R.id.messageTextView;
      final TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.openMarketButton;
      final AppCompatButton openMarketButton = ViewBindings.findChildViewById(rootView, id);
      if (openMarketButton == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      final NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      final TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.top_guideline;
      final Guideline topGuideline = ViewBindings.findChildViewById(rootView, id);
      if (topGuideline == null) {
        break missingId;
      }

      // The cast expects a ConstraintLayout root and throws ClassCastException for any other root
      // type.
      return new UpgradeWallBinding((ConstraintLayout) rootView, messageTextView, openMarketButton,
          scrollView, titleTextView, topGuideline);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
