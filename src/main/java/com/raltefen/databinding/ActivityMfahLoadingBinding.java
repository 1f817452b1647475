/*
 * Binds the startup loading layout, exposing retryStartup and startupProgress once both are found
 * by ID under the root. Each inflate variant inflates without attaching, optionally adds the root
 * to parent, then calls bind.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivityMfahLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button retryStartup;

  /**
   * Declared as View, so the lookup accepts whatever view class the layout uses here.
   */
  @NonNull
  public final View startupProgress;

  private ActivityMfahLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull Button retryStartup, @NonNull View startupProgress) {
    this.rootView = rootView;
    this.retryStartup = retryStartup;
    this.startupProgress = startupProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMfahLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMfahLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_mfah_loading, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMfahLoadingBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and is reported below.
    int id;
    missingId: {
      // retryStartup is checked first, so if both views are absent the error names retryStartup.
      id = R.id.retryStartup;
      Button retryStartup = ViewBindings.findChildViewById(rootView, id);
      if (retryStartup == null) {
        break missingId;
      }

      id = R.id.startupProgress;
      View startupProgress = ViewBindings.findChildViewById(rootView, id);
      if (startupProgress == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a FrameLayout, even after
      // both children were found.
      return new ActivityMfahLoadingBinding((FrameLayout) rootView, retryStartup, startupProgress);
    }
    // Converts the failed numeric ID to its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
