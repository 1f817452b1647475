/*
 * Binds the reels screen's layout to typed fields for a back button, a status label, an upload
 * button and a ViewPager2. Either inflate path builds the tree from R.layout.activity_reels and
 * ends in bind. bind looks up each view by ID and throws a NullPointerException naming the first
 * ID it cannot find.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.raltefen.R;

/**
 * Binding class for the activity_reels.xml layout.
 */
public final class ActivityReelsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Typed as ImageButton. If the view under this ID is of another class, the assignment in bind
     * throws ClassCastException.
     */
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final TextView reelsStatus;
    @NonNull
    public final Button uploadReel;
    @NonNull
    public final ViewPager2 viewPager;

    private ActivityReelsBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
            @NonNull TextView reelsStatus, @NonNull Button uploadReel,
            @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.reelsStatus = reelsStatus;
        this.uploadReel = uploadReel;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityReelsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityReelsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the call returns this layout's root. When attachToParent
        // is true, parent must be non-null for the addView below.
        View root = inflater.inflate(R.layout.activity_reels, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityReelsBinding bind(@NonNull View rootView) {
        int id;
        // The label lets any failed lookup jump past the return to the error path, with id still
        // holding the ID that was searched last.
        missingId: {
            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.reelsStatus;
            TextView reelsStatus = ViewBindings.findChildViewById(rootView, id);
            if (reelsStatus == null) {
                break missingId;
            }

            id = R.id.uploadReel;
            Button uploadReel = ViewBindings.findChildViewById(rootView, id);
            if (uploadReel == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // rootView must be a FrameLayout for this cast. The lookups above do not check its
            // type.
            return new ActivityReelsBinding((FrameLayout) rootView, btnBack, reelsStatus, uploadReel,
                    viewPager);
        }
        // Resource name, for example "com.raltefen:id/viewPager", used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Reports only the first missing view. Lookups after it never run.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
