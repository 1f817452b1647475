/*
 * Binds the friends hub layout, whose root is a ScrollView, to five typed fields: a text input, a
 * send button and three LinearLayout containers. inflate builds R.layout.activity_friends_hub and
 * passes the root to bind. bind finds each id in turn and either constructs the binding or throws
 * NullPointerException with the name of the first missing id. The binding only holds the
 * containers; it adds no child views to them.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivityFriendsHubBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText friendUidInput;

  @NonNull
  public final LinearLayout friendsListContainer;

  @NonNull
  public final LinearLayout pendingRequestsContainer;

  @NonNull
  public final Button sendFriendRequestButton;

  @NonNull
  public final LinearLayout sharedWithMeContainer;

  private ActivityFriendsHubBinding(@NonNull ScrollView rootView,
      @NonNull EditText friendUidInput, @NonNull LinearLayout friendsListContainer,
      @NonNull LinearLayout pendingRequestsContainer, @NonNull Button sendFriendRequestButton,
      @NonNull LinearLayout sharedWithMeContainer) {
    this.rootView = rootView;
    this.friendUidInput = friendUidInput;
    this.friendsListContainer = friendsListContainer;
    this.pendingRequestsContainer = pendingRequestsContainer;
    this.sendFriendRequestButton = sendFriendRequestButton;
    this.sharedWithMeContainer = sharedWithMeContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendsHubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendsHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind gets the inflated root and not the parent. A requested
    // attach is done by hand and needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_friends_hub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendsHubBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out past the return to the throw below, and id still holds the view
    // that was not found. The order of lookups decides which one missing id is named.
    missingId: {
      id = R.id.friendUidInput;
      EditText friendUidInput = ViewBindings.findChildViewById(rootView, id);
      if (friendUidInput == null) {
        break missingId;
      }

      id = R.id.friendsListContainer;
      LinearLayout friendsListContainer = ViewBindings.findChildViewById(rootView, id);
      if (friendsListContainer == null) {
        break missingId;
      }

      id = R.id.pendingRequestsContainer;
      LinearLayout pendingRequestsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pendingRequestsContainer == null) {
        break missingId;
      }

      id = R.id.sendFriendRequestButton;
      Button sendFriendRequestButton = ViewBindings.findChildViewById(rootView, id);
      if (sendFriendRequestButton == null) {
        break missingId;
      }

      id = R.id.sharedWithMeContainer;
      LinearLayout sharedWithMeContainer = ViewBindings.findChildViewById(rootView, id);
      if (sharedWithMeContainer == null) {
        break missingId;
      }

      // Requires a ScrollView root; a root of any other class fails this cast with
      // ClassCastException.
      return new ActivityFriendsHubBinding((ScrollView) rootView, friendUidInput,
          friendsListContainer, pendingRequestsContainer, sendFriendRequestButton,
          sharedWithMeContainer);
    }
    // The resource name reads like "com.raltefen:id/friendUidInput" in the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
