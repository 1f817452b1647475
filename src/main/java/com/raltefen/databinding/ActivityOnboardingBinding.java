/*
 * Binds the onboarding layout's Next button, indicator row and ViewPager2 to typed fields. inflate
 * creates the tree from R.layout.activity_onboarding and hands the root to bind. bind must find
 * all three IDs among the root's descendants or it throws.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.raltefen.R;

/**
 * Binding class for the activity_onboarding.xml layout.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnNext;
    @NonNull
    public final LinearLayout indicatorLayout;
    @NonNull
    public final ViewPager2 viewPager;

    /**
     * Reached only through bind, after each argument has been checked for null.
     */
    private ActivityOnboardingBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnNext,
            @NonNull LinearLayout indicatorLayout, @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.btnNext = btnNext;
        this.indicatorLayout = indicatorLayout;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates against parent to get layout params but never attaches there. The addView below
        // does the attaching and requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityOnboardingBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this block with id set to the view just searched. Only a
        // full run reaches the return, which also casts rootView to ConstraintLayout.
        missingId: {
            id = R.id.btnNext;
            Button btnNext = ViewBindings.findChildViewById(rootView, id);
            if (btnNext == null) {
                break missingId;
            }

            id = R.id.indicatorLayout;
            LinearLayout indicatorLayout = ViewBindings.findChildViewById(rootView, id);
            if (indicatorLayout == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            return new ActivityOnboardingBinding((ConstraintLayout) rootView, btnNext, indicatorLayout,
                    viewPager);
        }
        // getResourceName turns the numeric id into its full resource name, for example
        // "com.raltefen:id/viewPager", so the message names the absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
