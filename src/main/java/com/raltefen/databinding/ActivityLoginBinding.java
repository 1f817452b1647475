/*
 * Binds the login layout, whose root is a ConstraintLayout, to seven views: email and password
 * inputs, three buttons and two text views. inflate creates R.layout.activity_login and hands the
 * root to bind. bind checks each id in turn and builds the binding only when all seven exist;
 * otherwise it throws NullPointerException with the first missing name. The binding only holds
 * references: it reads no input text and sets no listeners.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final Button forgotPasswordButton;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final TextView loginSubtitle;

  @NonNull
  public final TextView loginTitle;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final Button registerButton;

  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull EditText emailInput,
      @NonNull Button forgotPasswordButton, @NonNull Button loginButton,
      @NonNull TextView loginSubtitle, @NonNull TextView loginTitle,
      @NonNull EditText passwordInput, @NonNull Button registerButton) {
    this.rootView = rootView;
    this.emailInput = emailInput;
    this.forgotPasswordButton = forgotPasswordButton;
    this.loginButton = loginButton;
    this.loginSubtitle = loginSubtitle;
    this.loginTitle = loginTitle;
    this.passwordInput = passwordInput;
    this.registerButton = registerButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root itself. If attachToParent is
    // true, it is added to the parent by hand, which then must not be null.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // A break from any failed lookup jumps past the return to the throw, with id still set to the
    // last id tried.
    missingId: {
      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.forgotPasswordButton;
      Button forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginSubtitle;
      TextView loginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitle == null) {
        break missingId;
      }

      id = R.id.loginTitle;
      TextView loginTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginTitle == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.registerButton;
      // registerButton is looked up last, so it is reported missing only when the six views before
      // it were all found.
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; any other root class throws ClassCastException
      // here.
      return new ActivityLoginBinding((ConstraintLayout) rootView, emailInput, forgotPasswordButton,
          loginButton, loginSubtitle, loginTitle, passwordInput, registerButton);
    }
    // For example, a missing passwordInput reports "Missing required view with ID:
    // com.raltefen:id/passwordInput".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
