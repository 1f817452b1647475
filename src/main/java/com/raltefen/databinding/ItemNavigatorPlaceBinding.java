/*
 * Holds typed references to the item_navigator_place layout: a CardView root, one ImageView and
 * five TextViews. Either inflate overload produces the view tree and passes its root to bind. bind
 * resolves all six children by id before the private constructor stores them, so no field of a
 * returned instance is null.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ItemNavigatorPlaceBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivPlaceIcon;

  @NonNull
  public final TextView placeAddress;

  @NonNull
  public final TextView placeName;

  @NonNull
  public final TextView placeRating;

  @NonNull
  public final TextView placeType;

  @NonNull
  public final TextView tvEvAvailability;

  private ItemNavigatorPlaceBinding(@NonNull CardView rootView, @NonNull ImageView ivPlaceIcon,
      @NonNull TextView placeAddress, @NonNull TextView placeName, @NonNull TextView placeRating,
      @NonNull TextView placeType, @NonNull TextView tvEvAvailability) {
    this.rootView = rootView;
    this.ivPlaceIcon = ivPlaceIcon;
    this.placeAddress = placeAddress;
    this.placeName = placeName;
    this.placeRating = placeRating;
    this.placeType = placeType;
    this.tvEvAvailability = tvEvAvailability;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    // This is the same CardView that bind received, so the binding and the inflated tree refer to
    // one object.
    return rootView;
  }

  @NonNull
  public static ItemNavigatorPlaceBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflater cannot build layout params for the root, so the root's layout
    // size attributes are not applied until it is placed in a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavigatorPlaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_navigator_place, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavigatorPlaceBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Six lookups run in order. If, say, placeRating and tvEvAvailability are both absent, id
    // still holds placeRating's id when the break fires, and that is the name reported.
    missingId: {
      id = R.id.ivPlaceIcon;
      ImageView ivPlaceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlaceIcon == null) {
        break missingId;
      }

      id = R.id.placeAddress;
      TextView placeAddress = ViewBindings.findChildViewById(rootView, id);
      if (placeAddress == null) {
        break missingId;
      }

      id = R.id.placeName;
      TextView placeName = ViewBindings.findChildViewById(rootView, id);
      if (placeName == null) {
        break missingId;
      }

      id = R.id.placeRating;
      TextView placeRating = ViewBindings.findChildViewById(rootView, id);
      if (placeRating == null) {
        break missingId;
      }

      id = R.id.placeType;
      TextView placeType = ViewBindings.findChildViewById(rootView, id);
      if (placeType == null) {
        break missingId;
      }

      id = R.id.tvEvAvailability;
      TextView tvEvAvailability = ViewBindings.findChildViewById(rootView, id);
      if (tvEvAvailability == null) {
        break missingId;
      }

      return new ItemNavigatorPlaceBinding((CardView) rootView, ivPlaceIcon, placeAddress, placeName,
          placeRating, placeType, tvEvAvailability);
    }
    // getResourceName converts the numeric id to its package:type/name string. It is resolved only
    // here on the failure path, so successful binds skip the lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
