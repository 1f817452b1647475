/*
 * Binds the item_media_hub_row layout, whose root is a GridLayout, to two LinearLayout fields.
 * Instances come from inflate, which inflates the layout and calls bind, or from bind on an
 * existing tree; bind requires both ids and reports the first absent one by resource name.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ItemMediaHubRowBinding implements ViewBinding {
  @NonNull
  private final GridLayout rootView;

  @NonNull
  public final LinearLayout navRooms;

  @NonNull
  public final LinearLayout navTrending;

  /**
   * Both fields share one type, so argument order is the only thing tying each to its id.
   */
  private ItemMediaHubRowBinding(@NonNull GridLayout rootView, @NonNull LinearLayout navRooms,
      @NonNull LinearLayout navTrending) {
    this.rootView = rootView;
    this.navRooms = navRooms;
    this.navTrending = navTrending;
  }

  @Override
  @NonNull
  public GridLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaHubRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaHubRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand only when asked, which keeps the
    // GridLayout as the value passed to bind.
    View root = inflater.inflate(R.layout.item_media_hub_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaHubRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.navRooms;
      LinearLayout navRooms = ViewBindings.findChildViewById(rootView, id);
      if (navRooms == null) {
        break missingId;
      }

      id = R.id.navTrending;
      LinearLayout navTrending = ViewBindings.findChildViewById(rootView, id);
      if (navTrending == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a GridLayout.
      return new ItemMediaHubRowBinding((GridLayout) rootView, navRooms, navTrending);
    }
    // If navRooms is missing the search stops there and navTrending is not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
