package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltefen.R;

/**
 * Binds item_section_header, whose root is the sectionTitle TextView itself. An include of this
 * layout with its own id renames that root, so the header is found by the include's id.
 */
public final class ItemSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView sectionTitle;

  private ItemSectionHeaderBinding(@NonNull TextView rootView, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionHeaderBinding bind(@NonNull View rootView) {
    // No child is looked up: the root itself serves as sectionTitle. A root that is not a
    // TextView throws ClassCastException here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView sectionTitle = (TextView) rootView;

    return new ItemSectionHeaderBinding((TextView) rootView, sectionTitle);
  }
}
