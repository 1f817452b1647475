/*
 * Holds typed references to the views of the item_reel layout, so callers can reach each child
 * without their own ID lookups. Both inflate methods build the view tree from the layout resource
 * and hand its root to bind. bind looks up all twenty children by ID and only then calls the
 * private constructor, and it is the only place that creates an instance. Because the constructor
 * runs only after every lookup has succeeded, each public field is non-null for the life of the
 * object. The root must be a FrameLayout, and the binding keeps no state beyond its final view
 * references.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.raltefen.R;

public final class ItemReelBinding implements ViewBinding {
  /**
   * The root view is kept private and exposed through getRoot, which returns it typed as a
   * FrameLayout rather than a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView albumArtworkBackground;

  @NonNull
  public final ShapeableImageView albumArtworkMini;

  @NonNull
  public final TextView artistName;

  @NonNull
  public final ImageView btnComment;

  @NonNull
  public final Button btnFollow;

  @NonNull
  public final ImageView btnLike;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final Button btnNextReel;

  @NonNull
  public final ImageView btnPlayPause;

  @NonNull
  public final Button btnReelFullscreen;

  @NonNull
  public final ImageView btnSave;

  @NonNull
  public final ImageView btnShare;

  @NonNull
  public final TextView commentCount;

  @NonNull
  public final ShapeableImageView creatorAvatar;

  @NonNull
  public final TextView creatorName;

  @NonNull
  public final TextView likeCount;

  /**
   * The media3 PlayerView is found like any other child; this class only holds the reference and
   * attaches no player to it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SeekBar songProgressBar;

  @NonNull
  public final TextView songTitle;

  @NonNull
  public final ImageView verifiedBadge;

  /**
   * This constructor is private, so instances come only from bind after all twenty lookups have
   * returned non-null views; it stores its arguments without checking them again.
   */
  private ItemReelBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView albumArtworkBackground, @NonNull ShapeableImageView albumArtworkMini,
      @NonNull TextView artistName, @NonNull ImageView btnComment, @NonNull Button btnFollow,
      @NonNull ImageView btnLike, @NonNull ImageView btnMore, @NonNull Button btnNextReel,
      @NonNull ImageView btnPlayPause, @NonNull Button btnReelFullscreen, @NonNull ImageView btnSave,
      @NonNull ImageView btnShare, @NonNull TextView commentCount,
      @NonNull ShapeableImageView creatorAvatar, @NonNull TextView creatorName,
      @NonNull TextView likeCount, @NonNull PlayerView playerView, @NonNull SeekBar songProgressBar,
      @NonNull TextView songTitle, @NonNull ImageView verifiedBadge) {
    this.rootView = rootView;
    this.albumArtworkBackground = albumArtworkBackground;
    this.albumArtworkMini = albumArtworkMini;
    this.artistName = artistName;
    this.btnComment = btnComment;
    this.btnFollow = btnFollow;
    this.btnLike = btnLike;
    this.btnMore = btnMore;
    this.btnNextReel = btnNextReel;
    this.btnPlayPause = btnPlayPause;
    this.btnReelFullscreen = btnReelFullscreen;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.commentCount = commentCount;
    this.creatorAvatar = creatorAvatar;
    this.creatorName = creatorName;
    this.likeCount = likeCount;
    this.playerView = playerView;
    this.songProgressBar = songProgressBar;
    this.songTitle = songTitle;
    this.verifiedBadge = verifiedBadge;
  }

  /**
   * It satisfies ViewBinding and narrows the return type to FrameLayout, returning the same object
   * that bind received.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent LayoutParams and stays detached, so the caller must
   * add getRoot() to a container itself.
   */
  @NonNull
  public static ItemReelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so the inflater uses parent only to build matching
    // LayoutParams and the attach happens explicitly below; with a null parent the root gets no
    // such params.
    View root = inflater.inflate(R.layout.item_reel, parent, false);
    // Passing attachToParent as true requires a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * This method accepts an already inflated root and checks the IDs in a fixed order, from
   * albumArtworkBackground to verifiedBadge. If both btnLike and songTitle were missing, the
   * message would name only btnLike, because the block exits at btnLike first.
   */
  @NonNull
  public static ItemReelBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view, whose ID is then reported.
    int id;
    missingId: {
      id = R.id.albumArtworkBackground;
      // findChildViewById searches beneath rootView for the id and returns null rather than
      // throwing when nothing matches, which is what lets each step test for null.
      ImageView albumArtworkBackground = ViewBindings.findChildViewById(rootView, id);
      if (albumArtworkBackground == null) {
        break missingId;
      }

      id = R.id.albumArtworkMini;
      ShapeableImageView albumArtworkMini = ViewBindings.findChildViewById(rootView, id);
      if (albumArtworkMini == null) {
        break missingId;
      }

      id = R.id.artistName;
      TextView artistName = ViewBindings.findChildViewById(rootView, id);
      if (artistName == null) {
        break missingId;
      }

      id = R.id.btnComment;
      ImageView btnComment = ViewBindings.findChildViewById(rootView, id);
      if (btnComment == null) {
        break missingId;
      }

      id = R.id.btnFollow;
      Button btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.btnLike;
      ImageView btnLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLike == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnNextReel;
      Button btnNextReel = ViewBindings.findChildViewById(rootView, id);
      if (btnNextReel == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageView btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnReelFullscreen;
      Button btnReelFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnReelFullscreen == null) {
        break missingId;
      }

      id = R.id.btnSave;
      ImageView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnShare;
      ImageView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.commentCount;
      TextView commentCount = ViewBindings.findChildViewById(rootView, id);
      if (commentCount == null) {
        break missingId;
      }

      id = R.id.creatorAvatar;
      ShapeableImageView creatorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (creatorAvatar == null) {
        break missingId;
      }

      id = R.id.creatorName;
      TextView creatorName = ViewBindings.findChildViewById(rootView, id);
      if (creatorName == null) {
        break missingId;
      }

      id = R.id.likeCount;
      TextView likeCount = ViewBindings.findChildViewById(rootView, id);
      if (likeCount == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.songProgressBar;
      SeekBar songProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (songProgressBar == null) {
        break missingId;
      }

      id = R.id.songTitle;
      TextView songTitle = ViewBindings.findChildViewById(rootView, id);
      if (songTitle == null) {
        break missingId;
      }

      id = R.id.verifiedBadge;
      ImageView verifiedBadge = ViewBindings.findChildViewById(rootView, id);
      if (verifiedBadge == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after every lookup, so a root of another type passes all
      // the ID checks and then fails with ClassCastException.
      return new ItemReelBinding((FrameLayout) rootView, albumArtworkBackground,
          albumArtworkMini, artistName, btnComment, btnFollow, btnLike, btnMore, btnNextReel,
          btnPlayPause, btnReelFullscreen, btnSave, btnShare, commentCount, creatorAvatar,
          creatorName, likeCount, playerView, songProgressBar, songTitle, verifiedBadge);
    }
    // id still holds the value assigned just before the failed lookup, and getResourceName turns
    // it into its package:type/entry name, for example one ending in id/btnLike.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown instead of returning null, so callers never receive a partly bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
