/*
 * Holds typed references to the item_navigator_transit layout: a CardView root, one ImageView and
 * two TextViews. The inflate overloads create the view tree, and bind resolves the three children
 * by id, throwing on the first missing one. An instance exists only when all three were found.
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

public final class ItemNavigatorTransitBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView transitDetails;

  @NonNull
  public final ImageView transitIcon;

  @NonNull
  public final TextView transitName;

  private ItemNavigatorTransitBinding(@NonNull CardView rootView,
      @NonNull TextView transitDetails, @NonNull ImageView transitIcon,
      @NonNull TextView transitName) {
    this.rootView = rootView;
    this.transitDetails = transitDetails;
    this.transitIcon = transitIcon;
    this.transitName = transitName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNavigatorTransitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavigatorTransitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. The root joins parent through
    // addView below when attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_navigator_transit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavigatorTransitBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Order here is transitDetails, transitIcon, transitName; a layout missing both the icon and
    // the name reports the icon.
    missingId: {
      id = R.id.transitDetails;
      TextView transitDetails = ViewBindings.findChildViewById(rootView, id);
      if (transitDetails == null) {
        break missingId;
      }

      id = R.id.transitIcon;
      ImageView transitIcon = ViewBindings.findChildViewById(rootView, id);
      if (transitIcon == null) {
        break missingId;
      }

      id = R.id.transitName;
      TextView transitName = ViewBindings.findChildViewById(rootView, id);
      if (transitName == null) {
        break missingId;
      }

      return new ItemNavigatorTransitBinding((CardView) rootView, transitDetails, transitIcon,
          transitName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException whose message ends with the view's full
    // resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
