/*
 * Holds typed references to the item_recently_played layout: a CardView root, one ImageView and
 * three TextViews. The inflate overloads create the tree and pass its root to bind, which finds
 * all four children by id or throws, so an instance never holds a null view.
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

public final class ItemRecentlyPlayedBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView songArtist;

  @NonNull
  public final ImageView songArtwork;

  @NonNull
  public final TextView songTitle;

  @NonNull
  public final TextView stationName;

  private ItemRecentlyPlayedBinding(@NonNull CardView rootView, @NonNull TextView songArtist,
      @NonNull ImageView songArtwork, @NonNull TextView songTitle, @NonNull TextView stationName) {
    // Fields are final and set only here, so a binding keeps pointing at the same views for its
    // whole life.
    this.rootView = rootView;
    this.songArtist = songArtist;
    this.songArtwork = songArtwork;
    this.songTitle = songTitle;
    this.stationName = stationName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecentlyPlayedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecentlyPlayedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params from parent. addView
    // below attaches it only on request and needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_recently_played, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecentlyPlayedBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id to report it.
    int id;
    // Four lookups run in order: songArtist, songArtwork, songTitle, stationName. The first absent
    // one decides the id that is reported.
    missingId: {
      id = R.id.songArtist;
      TextView songArtist = ViewBindings.findChildViewById(rootView, id);
      if (songArtist == null) {
        break missingId;
      }

      id = R.id.songArtwork;
      ImageView songArtwork = ViewBindings.findChildViewById(rootView, id);
      if (songArtwork == null) {
        break missingId;
      }

      id = R.id.songTitle;
      TextView songTitle = ViewBindings.findChildViewById(rootView, id);
      if (songTitle == null) {
        break missingId;
      }

      id = R.id.stationName;
      TextView stationName = ViewBindings.findChildViewById(rootView, id);
      if (stationName == null) {
        break missingId;
      }

      return new ItemRecentlyPlayedBinding((CardView) rootView, songArtist, songArtwork, songTitle,
          stationName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown NullPointerException names the missing view, not a null argument.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
