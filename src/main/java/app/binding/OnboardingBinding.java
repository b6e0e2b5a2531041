/*
 * Binds the activity_onboarding screen: a ConstraintLayout root holding a ViewPager, a
 * WormDotsIndicator for the page dots, and previous and next buttons. The one-argument inflate
 * passes a null parent and never attaches. The three-argument form inflates and hands the root to
 * bind, which checks the four children in order and throws naming the first absent one.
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
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import me.optimize.R;

public final class OnboardingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton nextButton;

  @NonNull
  public final WormDotsIndicator pageIndicator;

  @NonNull
  public final AppCompatButton prevButton;

  @NonNull
  public final ViewPager viewPager;

  private OnboardingBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final AppCompatButton nextButton, @NonNull final WormDotsIndicator pageIndicator,
      @NonNull final AppCompatButton prevButton, @NonNull final ViewPager viewPager) {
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
  public static OnboardingBinding inflate(@NonNull final LayoutInflater inflater) {
    // With attachToParent false the null parent is never touched, so this overload has no parent
    // precondition.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflating unattached keeps root as the returned view, so bind and its cast see the layout
    // root rather than parent.
    final View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingBinding bind(@NonNull final View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out with id left on that view's id. For example, a missing page
    // indicator stops the search before prev_button is even checked.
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
      final ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws.
      return new OnboardingBinding((ConstraintLayout) rootView, nextButton, pageIndicator,
          prevButton, viewPager);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
