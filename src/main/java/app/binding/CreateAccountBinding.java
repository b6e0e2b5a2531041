/*
 * Connects the fragment_create_account layout to a binding for a sign-up form: first-name, email,
 * password and password-confirmation fields, each with its TextInputLayout wrapper, plus an error
 * text, a progress bar and two buttons. inflate produces the view tree and hands it to bind. bind
 * checks each of the twelve ids in a fixed order and either builds the holder or throws, naming
 * the first missing id. getRoot returns the ScrollView that was given to bind.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import me.optimize.R;

/**
 * Every reference is final and set once by the private constructor, so an instance can only come
 * from bind or inflate and always describes one inflated tree.
 */
public final class CreateAccountBinding implements ViewBinding {
  private final ScrollView rootView;

  public final Button createAccountButton;

  /**
   * emailField and firstNameField are typed as EditText, while the two password fields are
   * TextInputEditText. A layout element whose class is not assignable to its field type makes bind
   * throw ClassCastException at that lookup.
   */
  public final EditText emailField;

  public final TextInputLayout emailFieldLayout;

  public final TextView errorView;

  public final EditText firstNameField;

  public final TextInputLayout firstNameFieldLayout;

  public final ProgressBar loadingView;

  public final TextInputEditText passwordConfirmationField;

  public final TextInputLayout passwordConfirmationFieldLayout;

  public final TextInputEditText passwordField;

  public final TextInputLayout passwordFieldLayout;

  public final Button signInButton;

  private CreateAccountBinding(final ScrollView rootView,
      final Button createAccountButton, final EditText emailField,
      final TextInputLayout emailFieldLayout, final TextView errorView,
      final EditText firstNameField, final TextInputLayout firstNameFieldLayout,
      final ProgressBar loadingView,
      final TextInputEditText passwordConfirmationField,
      final TextInputLayout passwordConfirmationFieldLayout,
      final TextInputEditText passwordField,
      final TextInputLayout passwordFieldLayout, final Button signInButton) {
    this.rootView = rootView;
    this.createAccountButton = createAccountButton;
    this.emailField = emailField;
    this.emailFieldLayout = emailFieldLayout;
    this.errorView = errorView;
    this.firstNameField = firstNameField;
    this.firstNameFieldLayout = firstNameFieldLayout;
    this.loadingView = loadingView;
    this.passwordConfirmationField = passwordConfirmationField;
    this.passwordConfirmationFieldLayout = passwordConfirmationFieldLayout;
    this.passwordField = passwordField;
    this.passwordFieldLayout = passwordFieldLayout;
    this.signInButton = signInButton;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated unattached and added with addView only when attachToParent is true.
   * Either way the returned binding wraps the inflated ScrollView, not parent. Passing true with a
   * null parent throws a NullPointerException at addView.
   */
  public static CreateAccountBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_create_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the twelve views in declaration order and stops at the first null. For example, if
   * both email_field and error_view are absent, only email_field is reported, because the lookup
   * for error_view is never reached.
   */
  public static CreateAccountBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.create_account_button;
      Button createAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (createAccountButton == null) {
        break missingId;
      }

      id = R.id.email_field;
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

      id = R.id.first_name_field;
      EditText firstNameField = ViewBindings.findChildViewById(rootView, id);
      if (firstNameField == null) {
        break missingId;
      }

      id = R.id.first_name_field_layout;
      TextInputLayout firstNameFieldLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstNameFieldLayout == null) {
        break missingId;
      }

      // The progress bar uses the camelCase id loadingView among otherwise snake_case ids, so a
      // layout rename must keep this line in step.
      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.password_confirmation_field;
      TextInputEditText passwordConfirmationField = ViewBindings.findChildViewById(rootView, id);
      if (passwordConfirmationField == null) {
        break missingId;
      }

      id = R.id.password_confirmation_field_layout;
      TextInputLayout passwordConfirmationFieldLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordConfirmationFieldLayout == null) {
        break missingId;
      }

      id = R.id.password_field;
      TextInputEditText passwordField = ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.password_field_layout;
      TextInputLayout passwordFieldLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordFieldLayout == null) {
        break missingId;
      }

      id = R.id.sign_in_button;
      Button signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root throws ClassCastException
      // here, after all twelve lookups have succeeded.
      return new CreateAccountBinding((ScrollView) rootView, createAccountButton, emailField,
          emailFieldLayout, errorView, firstNameField, firstNameFieldLayout, loadingView,
          passwordConfirmationField, passwordConfirmationFieldLayout, passwordField,
          passwordFieldLayout, signInButton);
    }
    // getResourceName yields the package:type/entry form. A missing sign-in button, for example,
    // gives a message ending in ":id/sign_in_button" after the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
