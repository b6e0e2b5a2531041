/*
 * Binds the sign-up onboarding layout, whose only required child is the sign-up button. inflate
 * builds sign_up_onboard and defers to bind, which finds the button by ID and wraps it with the
 * LinearLayout root. bind either returns both references or throws, naming sign_up_button when it
 * is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

/**
 * Typed handles for sign_up_onboard (OnboardSignupFragment), whose root is a LinearLayout.
 */
public final class SignUpOnboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button signUpButton;

  private SignUpOnboardBinding(@NonNull LinearLayout rootView, @NonNull Button signUpButton) {
    this.rootView = rootView;
    this.signUpButton = signUpButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and adds to parent only on request. parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static SignUpOnboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params only. addView below attaches the root when asked, so the
    // view is never added twice.
    View root = inflater.inflate(R.layout.sign_up_onboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing child ends the block with id set to the absent one. The root cast fails if the
   * layout root is not a LinearLayout.
   */
  @NonNull
  public static SignUpOnboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.sign_up_button;
      Button signUpButton = ViewBindings.findChildViewById(rootView, id);
      if (signUpButton == null) {
        break missingId;
      }

      // The root is cast only after the button is found, so a missing button is reported before a
      // wrong root type.
      return new SignUpOnboardBinding((LinearLayout) rootView, signUpButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
