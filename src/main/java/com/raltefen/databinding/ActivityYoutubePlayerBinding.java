/*
 * Holds the views of the activity_youtube_player layout under a FrameLayout root: three Buttons,
 * three TextViews, an EditText and a LinearLayout. Both inflate overloads inflate that layout and
 * finish in bind, while bind also accepts a tree inflated by other means. bind fetches the eight
 * views in field order and returns a holder only if all exist; the first missing one stops it with
 * a NullPointerException whose message carries that view's resource name.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivityYoutubePlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button backToTrendingButton;

  @NonNull
  public final Button openYouTubeButton;

  @NonNull
  public final TextView playerScreenHeader;

  @NonNull
  public final TextView playerTitleText;

  /**
   * Kept as a LinearLayout container; this class holds no references to any children placed in it.
   */
  @NonNull
  public final LinearLayout quickFriendsContainer;

  @NonNull
  public final EditText shareFriendUidInput;

  @NonNull
  public final Button shareToFriendButton;

  @NonNull
  public final TextView videoIdText;

  /**
   * Private; parameters arrive in the same order bind finds them, and three share the Button type,
   * so their order must match the fields.
   */
  private ActivityYoutubePlayerBinding(@NonNull FrameLayout rootView,
      @NonNull Button backToTrendingButton, @NonNull Button openYouTubeButton,
      @NonNull TextView playerScreenHeader, @NonNull TextView playerTitleText,
      @NonNull LinearLayout quickFriendsContainer, @NonNull EditText shareFriendUidInput,
      @NonNull Button shareToFriendButton, @NonNull TextView videoIdText) {
    this.rootView = rootView;
    this.backToTrendingButton = backToTrendingButton;
    this.openYouTubeButton = openYouTubeButton;
    this.playerScreenHeader = playerScreenHeader;
    this.playerTitleText = playerTitleText;
    this.quickFriendsContainer = quickFriendsContainer;
    this.shareFriendUidInput = shareFriendUidInput;
    this.shareToFriendButton = shareToFriendButton;
    this.videoIdText = videoIdText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityYoutubePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root with no parent-supplied layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityYoutubePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the FrameLayout root that bind casts;
    // parent, when given, only shapes its layout params.
    View root = inflater.inflate(R.layout.activity_youtube_player, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityYoutubePlayerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.backToTrendingButton;
      Button backToTrendingButton = ViewBindings.findChildViewById(rootView, id);
      if (backToTrendingButton == null) {
        break missingId;
      }

      id = R.id.openYouTubeButton;
      Button openYouTubeButton = ViewBindings.findChildViewById(rootView, id);
      if (openYouTubeButton == null) {
        break missingId;
      }

      id = R.id.playerScreenHeader;
      TextView playerScreenHeader = ViewBindings.findChildViewById(rootView, id);
      if (playerScreenHeader == null) {
        break missingId;
      }

      id = R.id.playerTitleText;
      TextView playerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (playerTitleText == null) {
        break missingId;
      }

      id = R.id.quickFriendsContainer;
      LinearLayout quickFriendsContainer = ViewBindings.findChildViewById(rootView, id);
      if (quickFriendsContainer == null) {
        break missingId;
      }

      id = R.id.shareFriendUidInput;
      // The generic lookup infers EditText from the assignment, so an id bound to another view
      // class throws ClassCastException here instead of taking the missing-view path.
      EditText shareFriendUidInput = ViewBindings.findChildViewById(rootView, id);
      if (shareFriendUidInput == null) {
        break missingId;
      }

      id = R.id.shareToFriendButton;
      Button shareToFriendButton = ViewBindings.findChildViewById(rootView, id);
      if (shareToFriendButton == null) {
        break missingId;
      }

      id = R.id.videoIdText;
      TextView videoIdText = ViewBindings.findChildViewById(rootView, id);
      if (videoIdText == null) {
        break missingId;
      }

      // Reached only with all eight views non-null; the cast throws ClassCastException if rootView
      // is not a FrameLayout.
      return new ActivityYoutubePlayerBinding((FrameLayout) rootView, backToTrendingButton,
          openYouTubeButton, playerScreenHeader, playerTitleText, quickFriendsContainer,
          shareFriendUidInput, shareToFriendButton, videoIdText);
    }
    // For example, if only videoIdText is absent, seven lookups succeed, id is left at
    // R.id.videoIdText, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
