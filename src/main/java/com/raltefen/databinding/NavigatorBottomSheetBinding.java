/*
 * Binds the navigator_bottom_sheet layout, whose CardView root is also exposed as bottomSheet,
 * alongside an action button, three RecyclerViews and a header text. inflate produces the view
 * tree and passes it to bind. bind casts the root, resolves the remaining five children by ID and
 * then calls the private constructor. Each public field is non-null once an instance exists, and
 * bottomSheet and getRoot() return the same object.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class NavigatorBottomSheetBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * bottomSheet is not a separate child: bind assigns it the root view itself, so it is identical
   * to getRoot().
   */
  @NonNull
  public final CardView bottomSheet;

  @NonNull
  public final Button btnApplyBusiness;

  /**
   * The three RecyclerViews are only referenced here; the binding sets no adapter or layout
   * manager on them.
   */
  @NonNull
  public final RecyclerView rvNearby;

  @NonNull
  public final RecyclerView rvSponsoredBusinesses;

  @NonNull
  public final RecyclerView rvTransit;

  @NonNull
  public final TextView sponsoredHeader;

  private NavigatorBottomSheetBinding(@NonNull CardView rootView, @NonNull CardView bottomSheet,
      @NonNull Button btnApplyBusiness, @NonNull RecyclerView rvNearby,
      @NonNull RecyclerView rvSponsoredBusinesses, @NonNull RecyclerView rvTransit,
      @NonNull TextView sponsoredHeader) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.btnApplyBusiness = btnApplyBusiness;
    this.rvNearby = rvNearby;
    this.rvSponsoredBusinesses = rvSponsoredBusinesses;
    this.rvTransit = rvTransit;
    this.sponsoredHeader = sponsoredHeader;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigatorBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigatorBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for LayoutParams; the attach itself is the explicit addView
    // below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.navigator_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigatorBottomSheetBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view, whose ID is then reported.
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a CardView throws
      // ClassCastException at once, before any missing child can be reported.
      CardView bottomSheet = (CardView) rootView;

      // Only the five children below are searched, starting with btnApplyBusiness; a missing
      // btnApplyBusiness hides any later gaps, such as a missing rvTransit.
      id = R.id.btnApplyBusiness;
      Button btnApplyBusiness = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyBusiness == null) {
        break missingId;
      }

      id = R.id.rvNearby;
      RecyclerView rvNearby = ViewBindings.findChildViewById(rootView, id);
      if (rvNearby == null) {
        break missingId;
      }

      id = R.id.rvSponsoredBusinesses;
      RecyclerView rvSponsoredBusinesses = ViewBindings.findChildViewById(rootView, id);
      if (rvSponsoredBusinesses == null) {
        break missingId;
      }

      id = R.id.rvTransit;
      RecyclerView rvTransit = ViewBindings.findChildViewById(rootView, id);
      if (rvTransit == null) {
        break missingId;
      }

      id = R.id.sponsoredHeader;
      TextView sponsoredHeader = ViewBindings.findChildViewById(rootView, id);
      if (sponsoredHeader == null) {
        break missingId;
      }

      // rootView is cast a second time for the root field, so the same CardView fills both
      // rootView and bottomSheet.
      return new NavigatorBottomSheetBinding((CardView) rootView, bottomSheet, btnApplyBusiness,
          rvNearby, rvSponsoredBusinesses, rvTransit, sponsoredHeader);
    }
    // This is reached only by a break, with id holding the ID of the first child that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
