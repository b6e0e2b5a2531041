/*
 * Binds the activity_welcome screen: a ConstraintLayout root with a ViewPager2, a
 * WormDotsIndicator, and previous and next buttons. It uses the same ids as OnboardingBinding but
 * expects a ViewPager2 rather than a ViewPager at view_pager. inflate builds the layout and
 * forwards its root to bind, which resolves the four children in order and throws naming the first
 * absent one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import me.optimize.R;

public final class WelcomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton nextButton;

  @NonNull
  public final WormDotsIndicator pageIndicator;

  @NonNull
  public final AppCompatButton prevButton;

  @NonNull
  public final ViewPager2 viewPager;

  private WelcomeBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final AppCompatButton nextButton, @NonNull final WormDotsIndicator pageIndicator,
      @NonNull final AppCompatButton prevButton, @NonNull final ViewPager2 viewPager) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.pageIndicator = pageIndicator;
    this.prevButton = prevButton;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomeBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The layout is inflated unattached so that root is the layout root, not parent. When
    // attachToParent is true it is added by hand, which requires parent to be non-null.
    final View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomeBinding bind(@NonNull final View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // Each break leaves id on the view that was missing. For example, if only view_pager is
    // absent, the two buttons and the indicator pass and the message names view_pager.
    missingId: {
      id = R.id.next_button;
      final AppCompatButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.page_indicator;
      final WormDotsIndicator pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      id = R.id.prev_button;
      final AppCompatButton prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.view_pager;
      // findChildViewById is generic, so the cast to ViewPager2 happens at this assignment. A
      // plain ViewPager under this id fails here with ClassCastException rather than returning
      // null.
      final ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws.
      return new WelcomeBinding((ConstraintLayout) rootView, nextButton, pageIndicator, prevButton,
          viewPager);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
