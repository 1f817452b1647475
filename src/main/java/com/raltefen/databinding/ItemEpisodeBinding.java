/*
 * Provides a typed holder for the item_episode layout: a LinearLayout root with an ImageView and
 * two TextViews. inflate creates the layout and calls bind, which finds the three views in order
 * and throws with the first missing id's resource name.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivEpisodeThumb;

  @NonNull
  public final TextView tvEpisodeDuration;

  @NonNull
  public final TextView tvEpisodeTitle;

  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivEpisodeThumb,
      @NonNull TextView tvEpisodeDuration, @NonNull TextView tvEpisodeTitle) {
    this.rootView = rootView;
    this.ivEpisodeThumb = ivEpisodeThumb;
    this.tvEpisodeDuration = tvEpisodeDuration;
    this.tvEpisodeTitle = tvEpisodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater creates no layout params for the root, so the layout_width and
    // layout_height on the layout's top element are not applied until a container assigns params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attachToRoot false lets the root pick up its layout_ attributes as params
    // of that parent while leaving the attach decision to the caller.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      // NullPointerException if the flag is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.ivEpisodeThumb;
      ImageView ivEpisodeThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivEpisodeThumb == null) {
        break missingId;
      }

      id = R.id.tvEpisodeDuration;
      TextView tvEpisodeDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeDuration == null) {
        break missingId;
      }

      id = R.id.tvEpisodeTitle;
      TextView tvEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ItemEpisodeBinding((LinearLayout) rootView, ivEpisodeThumb, tvEpisodeDuration,
          tvEpisodeTitle);
    }
    // For example, when tvEpisodeDuration is missing the thumbnail lookup has passed, id is
    // R.id.tvEpisodeDuration, and tvEpisodeTitle is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
