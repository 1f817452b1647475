/*
 * Gives typed, non-null access to the views of the activity_register layout. Both inflate
 * overloads inflate that layout and hand its root to bind, which also accepts a view tree inflated
 * elsewhere. bind looks up nine required views in a fixed order and builds the holder only when
 * every lookup succeeds. Fields are final and set once, so a holder never changes which views it
 * points at.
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

public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot; typed as ConstraintLayout because bind casts
   * the inflated root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText confirmPasswordInput;

  @NonNull
  public final Button createButton;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final TextView idPreview;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextView registerSubtitle;

  @NonNull
  public final TextView registerTitle;

  @NonNull
  public final Button signInButton;

  /**
   * Private so that every instance comes from bind, which passes only views it has already checked
   * for null.
   */
  private ActivityRegisterBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText confirmPasswordInput, @NonNull Button createButton,
      @NonNull EditText emailInput, @NonNull TextView idPreview, @NonNull EditText nameInput,
      @NonNull EditText passwordInput, @NonNull TextView registerSubtitle,
      @NonNull TextView registerTitle, @NonNull Button signInButton) {
    this.rootView = rootView;
    this.confirmPasswordInput = confirmPasswordInput;
    this.createButton = createButton;
    this.emailInput = emailInput;
    this.idPreview = idPreview;
    this.nameInput = nameInput;
    this.passwordInput = passwordInput;
    this.registerSubtitle = registerSubtitle;
    this.registerTitle = registerTitle;
    this.signInButton = signInButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached and gets no
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false even when attaching is requested, so inflate returns the
    // layout root itself rather than the parent; a non-null parent still lets the inflater give
    // the root layout params suited to it.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and then parent must be non-null, or this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.confirmPasswordInput;
      EditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.createButton;
      Button createButton = ViewBindings.findChildViewById(rootView, id);
      if (createButton == null) {
        break missingId;
      }

      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.idPreview;
      TextView idPreview = ViewBindings.findChildViewById(rootView, id);
      if (idPreview == null) {
        break missingId;
      }

      id = R.id.nameInput;
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.registerSubtitle;
      TextView registerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (registerSubtitle == null) {
        break missingId;
      }

      id = R.id.registerTitle;
      TextView registerTitle = ViewBindings.findChildViewById(rootView, id);
      if (registerTitle == null) {
        break missingId;
      }

      id = R.id.signInButton;
      Button signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      // Reached only when all nine views were found; the cast throws ClassCastException if bind
      // was given a root that is not a ConstraintLayout.
      return new ActivityRegisterBinding((ConstraintLayout) rootView, confirmPasswordInput,
          createButton, emailInput, idPreview, nameInput, passwordInput, registerSubtitle,
          registerTitle, signInButton);
    }
    // id still holds the failed lookup's id because each step assigns it before searching; for
    // example, if emailInput is absent, the first two lookups pass and the message ends with the
    // resource name of R.id.emailInput, in the package:type/entry form getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
