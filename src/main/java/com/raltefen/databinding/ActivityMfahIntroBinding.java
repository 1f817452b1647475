/*
 * Binds the intro layout: bind finds introArtwork, loadingProgress and skipIntro by ID under the
 * root and takes the root itself as introRoot, then builds the binding. Both inflate variants end
 * in bind, and a missing child throws a NullPointerException naming its ID.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivityMfahIntroBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView introArtwork;

  @NonNull
  public final FrameLayout introRoot;

  /**
   * Typed as plain View, so any view class in the layout satisfies the lookup, and callers must
   * cast for type-specific calls.
   */
  @NonNull
  public final View loadingProgress;

  @NonNull
  public final Button skipIntro;

  private ActivityMfahIntroBinding(@NonNull FrameLayout rootView, @NonNull ImageView introArtwork,
      @NonNull FrameLayout introRoot, @NonNull View loadingProgress, @NonNull Button skipIntro) {
    this.rootView = rootView;
    this.introArtwork = introArtwork;
    this.introRoot = introRoot;
    this.loadingProgress = loadingProgress;
    this.skipIntro = skipIntro;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMfahIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMfahIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the result is the layout root; attaching, when asked, happens
    // next and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_mfah_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMfahIntroBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and is reported below.
    int id;
    missingId: {
      id = R.id.introArtwork;
      ImageView introArtwork = ViewBindings.findChildViewById(rootView, id);
      if (introArtwork == null) {
        break missingId;
      }

      // introRoot is the root cast to FrameLayout, not a child lookup, so it is the same object
      // getRoot returns; a root of another class throws ClassCastException here.
      FrameLayout introRoot = (FrameLayout) rootView;

      id = R.id.loadingProgress;
      View loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.skipIntro;
      Button skipIntro = ViewBindings.findChildViewById(rootView, id);
      if (skipIntro == null) {
        break missingId;
      }

      return new ActivityMfahIntroBinding((FrameLayout) rootView, introArtwork, introRoot,
          loadingProgress, skipIntro);
    }
    // id still holds the ID whose lookup failed, since each check sets it just before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
