/*
 * Wraps the forgot-password form's view tree. inflate creates the tree, and bind finds the email
 * field, its input layout, the progress bar and the submit button once by ID, keeping them in
 * final fields so a fragment reaches them without further lookups. Both paths end in bind, which
 * either returns a fully filled binding or throws on the first absent child, so no field is ever
 * left null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import me.optimize.R;

/**
 * Typed handles for fragment_forgot_password (ForgotPasswordFragment), whose root is a ScrollView.
 */
public final class EmailFormBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText emailField;

  @NonNull
  public final TextInputLayout emailFieldLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button submitButton;

  private EmailFormBinding(@NonNull ScrollView rootView, @NonNull EditText emailField,
      @NonNull TextInputLayout emailFieldLayout, @NonNull ProgressBar progressBar,
      @NonNull Button submitButton) {
    this.rootView = rootView;
    this.emailField = emailField;
    this.emailFieldLayout = emailFieldLayout;
    this.progressBar = progressBar;
    this.submitButton = submitButton;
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
  public static EmailFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout params from parent without attaching
    // the root. With a null parent, the root gets no params from a parent.
    View root = inflater.inflate(R.layout.fragment_forgot_password, parent, false);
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
  public static EmailFormBinding bind(@NonNull View rootView) {
    // id always holds the ID tried last, so after a break it names the absent view for the message
    // below.
    int id;
    missingId: {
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

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.submit_button;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a layout that lacks a child reports
      // that child even if its root is also the wrong type.
      return new EmailFormBinding((ScrollView) rootView, emailField, emailFieldLayout, progressBar,
          submitButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
