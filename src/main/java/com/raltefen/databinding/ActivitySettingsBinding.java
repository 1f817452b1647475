/*
 * Exposes the views of the activity_settings layout as thirteen public final fields: two
 * TextViews, an ImageView and ten LinearLayout rows. Callers obtain an instance only through
 * inflate or bind, and both inflate overloads finish in bind on the freshly inflated root. bind
 * checks each id in the order the fields are declared, and the first absent one aborts the whole
 * bind with a NullPointerException carrying its resource name, so no partly filled holder is ever
 * returned.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView memberId;

  /**
   * Each row field holds the row container as a LinearLayout; views inside a row have no field of
   * their own here and must be reached through the row.
   */
  @NonNull
  public final LinearLayout rowCallPrivacy;

  @NonNull
  public final LinearLayout rowFriends;

  @NonNull
  public final LinearLayout rowLinkAccounts;

  @NonNull
  public final LinearLayout rowLogout;

  @NonNull
  public final LinearLayout rowMusicRegister;

  @NonNull
  public final LinearLayout rowMusicSignIn;

  @NonNull
  public final LinearLayout rowPhoneCenter;

  @NonNull
  public final LinearLayout rowProfile;

  @NonNull
  public final LinearLayout rowRestoreMusic;

  @NonNull
  public final LinearLayout rowRooms;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userName;

  /**
   * Argument order matches field order; since ten parameters share the LinearLayout type, swapping
   * two rows here would still compile and bind the wrong views.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView memberId,
      @NonNull LinearLayout rowCallPrivacy, @NonNull LinearLayout rowFriends,
      @NonNull LinearLayout rowLinkAccounts, @NonNull LinearLayout rowLogout,
      @NonNull LinearLayout rowMusicRegister, @NonNull LinearLayout rowMusicSignIn,
      @NonNull LinearLayout rowPhoneCenter, @NonNull LinearLayout rowProfile,
      @NonNull LinearLayout rowRestoreMusic, @NonNull LinearLayout rowRooms,
      @NonNull ImageView userAvatar, @NonNull TextView userName) {
    this.rootView = rootView;
    this.memberId = memberId;
    this.rowCallPrivacy = rowCallPrivacy;
    this.rowFriends = rowFriends;
    this.rowLinkAccounts = rowLinkAccounts;
    this.rowLogout = rowLogout;
    this.rowMusicRegister = rowMusicRegister;
    this.rowMusicSignIn = rowMusicSignIn;
    this.rowPhoneCenter = rowPhoneCenter;
    this.rowProfile = rowProfile;
    this.rowRestoreMusic = rowRestoreMusic;
    this.rowRooms = rowRooms;
    this.userAvatar = userAvatar;
    this.userName = userName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout params from it without adding the
    // root; the optional add follows.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Performs thirteen lookups once per bind, after which callers read the fields directly.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.memberId;
      TextView memberId = ViewBindings.findChildViewById(rootView, id);
      if (memberId == null) {
        break missingId;
      }

      id = R.id.rowCallPrivacy;
      LinearLayout rowCallPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rowCallPrivacy == null) {
        break missingId;
      }

      id = R.id.rowFriends;
      LinearLayout rowFriends = ViewBindings.findChildViewById(rootView, id);
      if (rowFriends == null) {
        break missingId;
      }

      id = R.id.rowLinkAccounts;
      LinearLayout rowLinkAccounts = ViewBindings.findChildViewById(rootView, id);
      if (rowLinkAccounts == null) {
        break missingId;
      }

      id = R.id.rowLogout;
      LinearLayout rowLogout = ViewBindings.findChildViewById(rootView, id);
      if (rowLogout == null) {
        break missingId;
      }

      id = R.id.rowMusicRegister;
      LinearLayout rowMusicRegister = ViewBindings.findChildViewById(rootView, id);
      if (rowMusicRegister == null) {
        break missingId;
      }

      id = R.id.rowMusicSignIn;
      LinearLayout rowMusicSignIn = ViewBindings.findChildViewById(rootView, id);
      if (rowMusicSignIn == null) {
        break missingId;
      }

      id = R.id.rowPhoneCenter;
      LinearLayout rowPhoneCenter = ViewBindings.findChildViewById(rootView, id);
      if (rowPhoneCenter == null) {
        break missingId;
      }

      id = R.id.rowProfile;
      LinearLayout rowProfile = ViewBindings.findChildViewById(rootView, id);
      if (rowProfile == null) {
        break missingId;
      }

      id = R.id.rowRestoreMusic;
      LinearLayout rowRestoreMusic = ViewBindings.findChildViewById(rootView, id);
      if (rowRestoreMusic == null) {
        break missingId;
      }

      id = R.id.rowRooms;
      LinearLayout rowRooms = ViewBindings.findChildViewById(rootView, id);
      if (rowRooms == null) {
        break missingId;
      }

      id = R.id.userAvatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // Only reached after all thirteen lookups succeed; the cast fails with ClassCastException if
      // the root is not a ConstraintLayout.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, memberId, rowCallPrivacy,
          rowFriends, rowLinkAccounts, rowLogout, rowMusicRegister, rowMusicSignIn, rowPhoneCenter,
          rowProfile, rowRestoreMusic, rowRooms, userAvatar, userName);
    }
    // Worked case: if rowLogout is the first missing view, memberId and the first three rows were
    // found, id equals R.id.rowLogout, and getResourceName turns it into a package:id/rowLogout
    // style name for the message; rows after it are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
