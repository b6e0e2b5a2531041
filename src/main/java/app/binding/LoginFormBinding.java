/*
 * Binds the login screen's views. inflate builds the login_form tree and hands it to bind, which
 * looks up the two text fields with their input layouts, the error text, the forgot-password and
 * login buttons and the progress bar, then builds one immutable binding. A fragment keeps the
 * instance and reads its fields instead of looking views up again, and getRoot gives the
 * ScrollView to use as the fragment's view. Lookups run in a fixed order and stop at the first
 * failure.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import me.optimize.R;

/**
 * Typed handles for login_form (LoginFragment), whose root is a ScrollView. All fields are non-null
 * once bind returns.
 */
public final class LoginFormBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText emailField;

  @NonNull
  public final TextInputLayout emailFieldLayout;

  @NonNull
  public final TextView errorView;

  @NonNull
  public final Button forgotPasswordButton;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordField;

  @NonNull
  public final TextInputLayout passwordFieldLayout;

  /**
   * Private, so instances come only from bind, which has already checked every argument.
   */
  private LoginFormBinding(@NonNull ScrollView rootView, @NonNull EditText emailField,
      @NonNull TextInputLayout emailFieldLayout, @NonNull TextView errorView,
      @NonNull Button forgotPasswordButton, @NonNull ProgressBar loadingView,
      @NonNull Button loginButton, @NonNull EditText passwordField,
      @NonNull TextInputLayout passwordFieldLayout) {
    this.rootView = rootView;
    this.emailField = emailField;
    this.emailFieldLayout = emailFieldLayout;
    this.errorView = errorView;
    this.forgotPasswordButton = forgotPasswordButton;
    this.loadingView = loadingView;
    this.loginButton = loginButton;
    this.passwordField = passwordField;
    this.passwordFieldLayout = passwordFieldLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and adds to parent only on request. parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static LoginFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater from adding the view, so the add below happens only once
    // and only when asked. parent still supplies layout params when it is given.
    View root = inflater.inflate(R.layout.login_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing child ends the block with id set to the absent one. The root cast fails if the
   * layout root is not a ScrollView.
   */
  @NonNull
  public static LoginFormBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, on a break, it still names the view that was not found.
    int id;
    missingId: {
      id = R.id.email_field;
      // Searches the descendants of rootView. The result is cast to EditText on assignment, so a
      // view with this ID but another type throws ClassCastException instead of breaking.
      EditText emailField = ViewBindings.findChildViewById(rootView, id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.email_field_layout;
      TextInputLayout emailFieldLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailFieldLayout == null) {
        break missingId;
      }

      id = R.id.error_view;
      TextView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.forgot_password_button;
      Button forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.password_field;
      EditText passwordField = ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.password_field_layout;
      TextInputLayout passwordFieldLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordFieldLayout == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded, which is what lets every field be @NonNull.
      return new LoginFormBinding((ScrollView) rootView, emailField, emailFieldLayout, errorView,
          forgotPasswordButton, loadingView, loginButton, passwordField, passwordFieldLayout);
    }
    // Only the first missing ID is reported. If both error_view and password_field were absent,
    // the message would name error_view, which is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
