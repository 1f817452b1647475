/*
 * Gives typed access to the group hub layout: a ScrollView root and four LinearLayout cards for
 * friends, media, messages and rooms. inflate creates R.layout.activity_group_hub, and bind looks
 * up the four ids in that order. It returns the binding only when all four exist and otherwise
 * throws.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ActivityGroupHubBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout cardFriends;

  @NonNull
  public final LinearLayout cardMedia;

  @NonNull
  public final LinearLayout cardMessages;

  @NonNull
  public final LinearLayout cardRooms;

  private ActivityGroupHubBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout cardFriends, @NonNull LinearLayout cardMedia,
      @NonNull LinearLayout cardMessages, @NonNull LinearLayout cardRooms) {
    this.rootView = rootView;
    this.cardFriends = cardFriends;
    this.cardMedia = cardMedia;
    this.cardMessages = cardMessages;
    this.cardRooms = cardRooms;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupHubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater build layout params for the root, and
    // bind still gets the root itself. attachToParent set to true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.activity_group_hub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupHubBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is friends, media, messages, rooms. The first null breaks out with id
    // naming that card.
    missingId: {
      id = R.id.cardFriends;
      LinearLayout cardFriends = ViewBindings.findChildViewById(rootView, id);
      if (cardFriends == null) {
        break missingId;
      }

      id = R.id.cardMedia;
      LinearLayout cardMedia = ViewBindings.findChildViewById(rootView, id);
      if (cardMedia == null) {
        break missingId;
      }

      id = R.id.cardMessages;
      LinearLayout cardMessages = ViewBindings.findChildViewById(rootView, id);
      if (cardMessages == null) {
        break missingId;
      }

      id = R.id.cardRooms;
      LinearLayout cardRooms = ViewBindings.findChildViewById(rootView, id);
      if (cardRooms == null) {
        break missingId;
      }

      // The root must be a ScrollView, or the cast throws ClassCastException.
      return new ActivityGroupHubBinding((ScrollView) rootView, cardFriends, cardMedia,
          cardMessages, cardRooms);
    }
    // For example, a missing cardRooms yields "Missing required view with ID:
    // com.raltefen:id/cardRooms".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
