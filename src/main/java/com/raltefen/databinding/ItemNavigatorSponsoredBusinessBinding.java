/*
 * Holds typed references to the item_navigator_sponsored_business layout: a LinearLayout root, two
 * Buttons, one ImageView and three TextViews. Callers either inflate the layout through one of the
 * inflate overloads or hand an existing tree to bind. Both paths end in bind, which insists on all
 * six children before building the instance, so every public field can be used without null
 * checks.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ItemNavigatorSponsoredBusinessBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is LinearLayout rather than View,
   * so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSponsoredDetails;

  @NonNull
  public final Button btnSponsoredRoute;

  @NonNull
  public final ImageView imgSponsoredStore;

  @NonNull
  public final TextView tvSponsoredAddress;

  @NonNull
  public final TextView tvSponsoredName;

  @NonNull
  public final TextView tvSponsoredRating;

  private ItemNavigatorSponsoredBusinessBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSponsoredDetails, @NonNull Button btnSponsoredRoute,
      @NonNull ImageView imgSponsoredStore, @NonNull TextView tvSponsoredAddress,
      @NonNull TextView tvSponsoredName, @NonNull TextView tvSponsoredRating) {
    this.rootView = rootView;
    this.btnSponsoredDetails = btnSponsoredDetails;
    this.btnSponsoredRoute = btnSponsoredRoute;
    this.imgSponsoredStore = imgSponsoredStore;
    this.tvSponsoredAddress = tvSponsoredAddress;
    this.tvSponsoredName = tvSponsoredName;
    this.tvSponsoredRating = tvSponsoredRating;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNavigatorSponsoredBusinessBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, giving a detached root that the caller must add
    // to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavigatorSponsoredBusinessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call, even when the caller asks to attach. The manual
    // addView below does the attaching, and it dereferences parent, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_navigator_sponsored_business, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavigatorSponsoredBusinessBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Each found view is a local that is only in scope inside this block, which is why the
    // constructor call sits at its end. Breaking out skips that call and leaves id naming the
    // missing view.
    missingId: {
      id = R.id.btnSponsoredDetails;
      Button btnSponsoredDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnSponsoredDetails == null) {
        break missingId;
      }

      id = R.id.btnSponsoredRoute;
      Button btnSponsoredRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnSponsoredRoute == null) {
        break missingId;
      }

      id = R.id.imgSponsoredStore;
      ImageView imgSponsoredStore = ViewBindings.findChildViewById(rootView, id);
      if (imgSponsoredStore == null) {
        break missingId;
      }

      id = R.id.tvSponsoredAddress;
      TextView tvSponsoredAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvSponsoredAddress == null) {
        break missingId;
      }

      id = R.id.tvSponsoredName;
      TextView tvSponsoredName = ViewBindings.findChildViewById(rootView, id);
      if (tvSponsoredName == null) {
        break missingId;
      }

      id = R.id.tvSponsoredRating;
      TextView tvSponsoredRating = ViewBindings.findChildViewById(rootView, id);
      if (tvSponsoredRating == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast requires the inflated root to be a
      // LinearLayout, otherwise ClassCastException.
      return new ItemNavigatorSponsoredBusinessBinding((LinearLayout) rootView, btnSponsoredDetails,
          btnSponsoredRoute, imgSponsoredStore, tvSponsoredAddress, tvSponsoredName,
          tvSponsoredRating);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
