/*
 * Holds typed references to the item_network_link layout: a LinearLayout root and a single
 * TextView, linkTitle. The inflate overloads create the tree, and bind checks that linkTitle
 * exists before building the instance.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

public final class ItemNetworkLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView linkTitle;

  private ItemNetworkLinkBinding(@NonNull LinearLayout rootView, @NonNull TextView linkTitle) {
    this.rootView = rootView;
    this.linkTitle = linkTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNetworkLinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNetworkLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, with parent supplying only layout params. Attaching happens via addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_network_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNetworkLinkBinding bind(@NonNull View rootView) {
    // With only one required view there is no labelled block: the single lookup throws directly
    // with the resolved resource name if it fails.
    int id = R.id.linkTitle;
    TextView linkTitle = ViewBindings.findChildViewById(rootView, id);
    if (linkTitle == null) {
      throw new NullPointerException("Missing required view with ID: "
              .concat(rootView.getResources().getResourceName(id)));
    }

    return new ItemNetworkLinkBinding((LinearLayout) rootView, linkTitle);
  }
}
