/*
 * Gives typed access to the seven TextView options in the layout_reels_more_options layout, which
 * has a LinearLayout root. inflate creates the view tree, optionally adds it to a parent, and
 * passes the root to bind. bind resolves every option by ID and only then builds the binding
 * through the private constructor. Since bind either returns a complete object or throws, each
 * option field is non-null whenever a caller holds an instance. The binding itself registers no
 * listeners and sets no text.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class LayoutReelsMoreOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView optionAudioLanguage;

  @NonNull
  public final TextView optionCaptions;

  @NonNull
  public final TextView optionCopyLink;

  @NonNull
  public final TextView optionPlaybackSpeed;

  @NonNull
  public final TextView optionReport;

  @NonNull
  public final TextView optionSaveReel;

  @NonNull
  public final TextView optionVideoQuality;

  /**
   * Each of the seven arguments is stored as given; nullity is not checked here because bind calls
   * this constructor only after every lookup has succeeded.
   */
  private LayoutReelsMoreOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView optionAudioLanguage, @NonNull TextView optionCaptions,
      @NonNull TextView optionCopyLink, @NonNull TextView optionPlaybackSpeed,
      @NonNull TextView optionReport, @NonNull TextView optionSaveReel,
      @NonNull TextView optionVideoQuality) {
    this.rootView = rootView;
    this.optionAudioLanguage = optionAudioLanguage;
    this.optionCaptions = optionCaptions;
    this.optionCopyLink = optionCopyLink;
    this.optionPlaybackSpeed = optionPlaybackSpeed;
    this.optionReport = optionReport;
    this.optionSaveReel = optionSaveReel;
    this.optionVideoQuality = optionVideoQuality;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is inflated without parent LayoutParams and stays detached until the
   * caller adds getRoot() somewhere.
   */
  @NonNull
  public static LayoutReelsMoreOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutReelsMoreOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the root gets LayoutParams that suit it, while attaching is left to the
    // explicit addView below.
    View root = inflater.inflate(R.layout.layout_reels_more_options, parent, false);
    // Passing true with a null parent reaches addView on null and fails, so attachToParent as true
    // needs a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReelsMoreOptionsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view, whose ID is then reported.
    int id;
    // Options are checked in alphabetical order, from optionAudioLanguage to optionVideoQuality.
    // If optionCopyLink and optionReport were both missing, the exception would name
    // optionCopyLink, the earlier one.
    missingId: {
      id = R.id.optionAudioLanguage;
      TextView optionAudioLanguage = ViewBindings.findChildViewById(rootView, id);
      if (optionAudioLanguage == null) {
        break missingId;
      }

      id = R.id.optionCaptions;
      TextView optionCaptions = ViewBindings.findChildViewById(rootView, id);
      if (optionCaptions == null) {
        break missingId;
      }

      id = R.id.optionCopyLink;
      TextView optionCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (optionCopyLink == null) {
        break missingId;
      }

      id = R.id.optionPlaybackSpeed;
      TextView optionPlaybackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (optionPlaybackSpeed == null) {
        break missingId;
      }

      id = R.id.optionReport;
      TextView optionReport = ViewBindings.findChildViewById(rootView, id);
      if (optionReport == null) {
        break missingId;
      }

      id = R.id.optionSaveReel;
      TextView optionSaveReel = ViewBindings.findChildViewById(rootView, id);
      if (optionSaveReel == null) {
        break missingId;
      }

      id = R.id.optionVideoQuality;
      TextView optionVideoQuality = ViewBindings.findChildViewById(rootView, id);
      if (optionVideoQuality == null) {
        break missingId;
      }

      // The cast to LinearLayout comes last, so a root of another type passes every ID check and
      // then throws ClassCastException.
      return new LayoutReelsMoreOptionsBinding((LinearLayout) rootView, optionAudioLanguage,
          optionCaptions, optionCopyLink, optionPlaybackSpeed, optionReport, optionSaveReel,
          optionVideoQuality);
    }
    // id is assigned before each lookup, so after a break it still holds the ID of the view that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
