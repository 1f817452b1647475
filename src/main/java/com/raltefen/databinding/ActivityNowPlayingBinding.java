/*
 * Binds the now-playing screen's layout. inflate builds the tree from
 * R.layout.activity_now_playing and passes its root to bind, which finds the two buttons, the
 * background image and the two text views by ID. A binding is returned only when all five are
 * found. Otherwise bind throws a NullPointerException naming the first missing ID.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltefen.R;

/**
 * Binding class for the activity_now_playing.xml layout.
 */
public final class ActivityNowPlayingBinding implements ViewBinding {
    /**
     * The same object bind received, cast to FrameLayout. getRoot returns it.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button backButton;
    @NonNull
    public final ImageView backgroundLogo;
    @NonNull
    public final Button playButton;
    @NonNull
    public final TextView stationTitle;
    @NonNull
    public final TextView statusText;

    private ActivityNowPlayingBinding(@NonNull FrameLayout rootView, @NonNull Button backButton,
            @NonNull ImageView backgroundLogo, @NonNull Button playButton,
            @NonNull TextView stationTitle, @NonNull TextView statusText) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.backgroundLogo = backgroundLogo;
        this.playButton = playButton;
        this.stationTitle = stationTitle;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNowPlayingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNowPlayingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so inflate returns the layout root rather than parent.
        // Attaching is done separately by addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_now_playing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a FrameLayout. A ViewGroup of another type passes every lookup and then
     * fails the cast in the return with ClassCastException.
     */
    @NonNull
    public static ActivityNowPlayingBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in field order. The first null breaks to the throw with id still set to that
        // view's ID, so backButton is reported before playButton if both are absent.
        missingId: {
            id = R.id.backButton;
            Button backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.backgroundLogo;
            ImageView backgroundLogo = ViewBindings.findChildViewById(rootView, id);
            if (backgroundLogo == null) {
                break missingId;
            }

            id = R.id.playButton;
            Button playButton = ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }

            id = R.id.stationTitle;
            TextView stationTitle = ViewBindings.findChildViewById(rootView, id);
            if (stationTitle == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            return new ActivityNowPlayingBinding((FrameLayout) rootView, backButton, backgroundLogo,
                    playButton, stationTitle, statusText);
        }
        // Resource name, for example "com.raltefen:id/playButton", used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing ID reaches the message. Views later in the order are never
        // checked.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
