/*
 * Binds the activity_series_detail layout, whose root is a LinearLayout, to five typed fields: an
 * ImageButton, an ImageView, a RecyclerView and two TextViews. Inflating goes through the
 * three-argument inflate and then bind, while bind alone serves a tree already inflated. Lookups
 * run in field order and stop at the first missing view, whose resource name ends up in a
 * NullPointerException.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivitySeriesDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageView ivSeriesPoster;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final TextView tvSeriesDescription;

  @NonNull
  public final TextView tvSeriesTitle;

  private ActivitySeriesDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ImageView ivSeriesPoster,
      @NonNull RecyclerView rvEpisodes, @NonNull TextView tvSeriesDescription,
      @NonNull TextView tvSeriesTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.ivSeriesPoster = ivSeriesPoster;
    this.rvEpisodes = rvEpisodes;
    this.tvSeriesDescription = tvSeriesDescription;
    this.tvSeriesTitle = tvSeriesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below rather than by the inflater, because inflating with
    // attachToRoot true would return parent instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
    if (attachToParent) {
      // Needs a non-null parent; a null parent with attachToParent true fails here with
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.ivSeriesPoster;
      ImageView ivSeriesPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivSeriesPoster == null) {
        break missingId;
      }

      id = R.id.rvEpisodes;
      // The generic lookup takes its type from the assignment, so a view with this id but another
      // class fails with ClassCastException here rather than taking the missing-view path.
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.tvSeriesDescription;
      TextView tvSeriesDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDescription == null) {
        break missingId;
      }

      id = R.id.tvSeriesTitle;
      TextView tvSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesTitle == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a LinearLayout and throws
      // ClassCastException otherwise.
      return new ActivitySeriesDetailBinding((LinearLayout) rootView, btnBack, ivSeriesPoster,
          rvEpisodes, tvSeriesDescription, tvSeriesTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
