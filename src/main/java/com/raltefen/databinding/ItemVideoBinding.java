/*
 * Binds the item_video layout: a FrameLayout root that contains playButton, thumb and videoTitle.
 * Instances come only from bind, which is reached directly or through inflate. bind looks up each
 * child by ID before calling the private constructor, so no field is ever null.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ItemVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * In this layout playButton is a TextView, not a Button or ImageView, so only TextView methods
   * are available on it without a cast.
   */
  @NonNull
  public final TextView playButton;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView videoTitle;

  private ItemVideoBinding(@NonNull FrameLayout rootView, @NonNull TextView playButton,
      @NonNull ImageView thumb, @NonNull TextView videoTitle) {
    this.rootView = rootView;
    this.playButton = playButton;
    this.thumb = thumb;
    this.videoTitle = videoTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and is added with addView only when attachToParent is true,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view, whose ID is then reported.
    int id;
    // Lookups run in the order playButton, thumb, videoTitle, and the first one that returns null
    // decides which ID the exception names.
    missingId: {
      id = R.id.playButton;
      TextView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.videoTitle;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      // The FrameLayout cast runs after all three lookups, so a root of another type fails here
      // with ClassCastException.
      return new ItemVideoBinding((FrameLayout) rootView, playButton, thumb, videoTitle);
    }
    // getResourceName turns the numeric id back into its package:type/entry name; when thumb is
    // the missing view, for example, the name ends in id/thumb.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
