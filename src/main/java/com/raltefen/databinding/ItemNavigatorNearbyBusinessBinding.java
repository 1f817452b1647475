/*
 * Holds typed references to the item_navigator_nearby_business layout: a LinearLayout root, one
 * Button and three TextViews. Both inflate overloads build the view tree and pass its root to
 * bind. bind finds each required child by id before the private constructor runs, so an instance
 * always holds all four children, and a layout lacking one fails in bind instead.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ItemNavigatorNearbyBusinessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNearbyNavigate;

  @NonNull
  public final TextView tvNearbyAddress;

  @NonNull
  public final TextView tvNearbyDetails;

  @NonNull
  public final TextView tvNearbyName;

  private ItemNavigatorNearbyBusinessBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnNearbyNavigate, @NonNull TextView tvNearbyAddress,
      @NonNull TextView tvNearbyDetails, @NonNull TextView tvNearbyName) {
    this.rootView = rootView;
    this.btnNearbyNavigate = btnNearbyNavigate;
    this.tvNearbyAddress = tvNearbyAddress;
    this.tvNearbyDetails = tvNearbyDetails;
    this.tvNearbyName = tvNearbyName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNavigatorNearbyBusinessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavigatorNearbyBusinessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attach set to false lets the inflater build the root's layout params from
    // parent without adding it. The add happens below only on request, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_navigator_nearby_business, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavigatorNearbyBusinessBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Lookups run in a fixed order, so when several views are missing the message names the
    // earliest, for example tvNearbyAddress ahead of tvNearbyName.
    missingId: {
      id = R.id.btnNearbyNavigate;
      Button btnNearbyNavigate = ViewBindings.findChildViewById(rootView, id);
      if (btnNearbyNavigate == null) {
        break missingId;
      }

      id = R.id.tvNearbyAddress;
      TextView tvNearbyAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyAddress == null) {
        break missingId;
      }

      id = R.id.tvNearbyDetails;
      TextView tvNearbyDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyDetails == null) {
        break missingId;
      }

      id = R.id.tvNearbyName;
      TextView tvNearbyName = ViewBindings.findChildViewById(rootView, id);
      if (tvNearbyName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemNavigatorNearbyBusinessBinding((LinearLayout) rootView, btnNearbyNavigate,
          tvNearbyAddress, tvNearbyDetails, tvNearbyName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
