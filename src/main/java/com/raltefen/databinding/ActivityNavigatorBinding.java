/*
 * Holds typed references to the views of the navigator screen's layout, so screen code can reach
 * the map, search bar, route cards and buttons without looking up IDs itself. Callers either call
 * inflate, which builds the view tree from R.layout.activity_navigator and hands its root to bind,
 * or call bind directly on a tree that is already inflated. bind looks up each view by ID in a
 * fixed order and throws a NullPointerException naming the first ID it cannot find. A returned
 * binding therefore has every public field set. Its fields are final, and the object keeps no
 * other state.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.maps.MapView;
import com.raltefen.R;

/**
 * Binding class for the activity_navigator.xml layout.
 */
public final class ActivityNavigatorBinding implements ViewBinding {
    /**
     * The layout root that getRoot returns. bind fills it with the same object it stores in
     * navigatorRoot, so both references point at one CoordinatorLayout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * This field and the view fields after it are found by ID among the root's descendants. Each
     * one is non-null in any binding that bind returns.
     */
    @NonNull
    public final LinearLayout actionBusinessAds;
    @NonNull
    public final LinearLayout actionFuel;
    @NonNull
    public final LinearLayout actionHome;
    @NonNull
    public final LinearLayout actionParking;
    @NonNull
    public final LinearLayout actionWork;
    @NonNull
    public final ImageView btnBack;
    @NonNull
    public final MaterialButton btnEndNav;
    @NonNull
    public final MaterialButton btnMyCircles;
    @NonNull
    public final ImageView btnSettings;
    @NonNull
    public final ImageView btnVoiceSearch;
    @NonNull
    public final EditText etSearch;
    @NonNull
    public final FloatingActionButton fabLayer;
    @NonNull
    public final FloatingActionButton fabRecenter;
    @NonNull
    public final LinearLayout headerLayout;
    @NonNull
    public final ImageView ivManeuverIcon;
    @NonNull
    public final ImageView ivNavigatorLogo;
    @NonNull
    public final CardView maneuverCard;
    /**
     * Mapbox map widget. bind only locates it and does not start, style or otherwise configure the
     * map.
     */
    @NonNull
    public final MapView mapView;
    @NonNull
    public final TextView modeDrive;
    @NonNull
    public final TextView modeEV;
    @NonNull
    public final HorizontalScrollView modeSelector;
    @NonNull
    public final TextView modeTransit;
    @NonNull
    public final TextView modeWalk;
    @NonNull
    public final CardView navInfoCard;
    /**
     * Not looked up by ID. bind casts the root view itself into this field, because
     * findChildViewById searches only the root's children and never matches the root.
     */
    @NonNull
    public final CoordinatorLayout navigatorRoot;
    @NonNull
    public final LinearLayout quickActionsGrid;
    @NonNull
    public final CardView searchCard;
    @NonNull
    public final TextView tvCurrentLocation;
    @NonNull
    public final TextView tvDistance;
    @NonNull
    public final TextView tvDuration;
    @NonNull
    public final TextView tvEta;
    @NonNull
    public final TextView tvManeuverDistance;
    @NonNull
    public final TextView tvManeuverStreet;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null. The constructor only stores them.
     */
    private ActivityNavigatorBinding(@NonNull CoordinatorLayout rootView,
            @NonNull LinearLayout actionBusinessAds, @NonNull LinearLayout actionFuel,
            @NonNull LinearLayout actionHome, @NonNull LinearLayout actionParking,
            @NonNull LinearLayout actionWork, @NonNull ImageView btnBack,
            @NonNull MaterialButton btnEndNav, @NonNull MaterialButton btnMyCircles,
            @NonNull ImageView btnSettings, @NonNull ImageView btnVoiceSearch,
            @NonNull EditText etSearch, @NonNull FloatingActionButton fabLayer,
            @NonNull FloatingActionButton fabRecenter, @NonNull LinearLayout headerLayout,
            @NonNull ImageView ivManeuverIcon, @NonNull ImageView ivNavigatorLogo,
            @NonNull CardView maneuverCard, @NonNull MapView mapView,
            @NonNull TextView modeDrive, @NonNull TextView modeEV,
            @NonNull HorizontalScrollView modeSelector, @NonNull TextView modeTransit,
            @NonNull TextView modeWalk, @NonNull CardView navInfoCard,
            @NonNull CoordinatorLayout navigatorRoot, @NonNull LinearLayout quickActionsGrid,
            @NonNull CardView searchCard, @NonNull TextView tvCurrentLocation,
            @NonNull TextView tvDistance, @NonNull TextView tvDuration,
            @NonNull TextView tvEta, @NonNull TextView tvManeuverDistance,
            @NonNull TextView tvManeuverStreet) {
        this.rootView = rootView;
        this.actionBusinessAds = actionBusinessAds;
        this.actionFuel = actionFuel;
        this.actionHome = actionHome;
        this.actionParking = actionParking;
        this.actionWork = actionWork;
        this.btnBack = btnBack;
        this.btnEndNav = btnEndNav;
        this.btnMyCircles = btnMyCircles;
        this.btnSettings = btnSettings;
        this.btnVoiceSearch = btnVoiceSearch;
        this.etSearch = etSearch;
        this.fabLayer = fabLayer;
        this.fabRecenter = fabRecenter;
        this.headerLayout = headerLayout;
        this.ivManeuverIcon = ivManeuverIcon;
        this.ivNavigatorLogo = ivNavigatorLogo;
        this.maneuverCard = maneuverCard;
        this.mapView = mapView;
        this.modeDrive = modeDrive;
        this.modeEV = modeEV;
        this.modeSelector = modeSelector;
        this.modeTransit = modeTransit;
        this.modeWalk = modeWalk;
        this.navInfoCard = navInfoCard;
        this.navigatorRoot = navigatorRoot;
        this.quickActionsGrid = quickActionsGrid;
        this.searchCard = searchCard;
        this.tvCurrentLocation = tvCurrentLocation;
        this.tvDistance = tvDistance;
        this.tvDuration = tvDuration;
        this.tvEta = tvEta;
        this.tvManeuverDistance = tvManeuverDistance;
        this.tvManeuverStreet = tvManeuverStreet;
    }

    /**
     * Narrows ViewBinding's View return type to CoordinatorLayout, so callers can use
     * layout-specific methods without a cast.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut with no parent. The root gets no layout params built from a parent, and nothing is
     * attached.
     */
    @NonNull
    public static ActivityNavigatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNavigatorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false even when a parent is given. The parent is still used to build the
        // root's layout params, but inflate returns the layout root instead of the parent, and
        // bind needs the layout root.
        View root = inflater.inflate(R.layout.activity_navigator, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException. A null parent is only valid together with false, as in the
        // one-argument overload.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any inflated tree of this layout. rootView must be a CoordinatorLayout. Another
     * kind of ViewGroup fails the cast that fills navigatorRoot with a ClassCastException. A view
     * that is not a ViewGroup makes the first lookup return null.
     */
    @NonNull
    public static ActivityNavigatorBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that its last value, the ID being searched when a
        // lookup failed, is still readable on the error path after break.
        int id;
        // Each step sets id before searching and breaks out on null. A break skips the return and
        // lands on the throw below. Example: if actionBusinessAds and actionFuel are found but
        // actionHome is not, id holds R.id.actionHome when the block exits, and the message names
        // that view.
        missingId: {
            id = R.id.actionBusinessAds;
            // findChildViewById returns null when no descendant has the ID. Its generic result
            // takes the variable's type, so a view of a different class under this ID makes the
            // assignment throw ClassCastException.
            LinearLayout actionBusinessAds = ViewBindings.findChildViewById(rootView, id);
            if (actionBusinessAds == null) {
                break missingId;
            }

            id = R.id.actionFuel;
            LinearLayout actionFuel = ViewBindings.findChildViewById(rootView, id);
            if (actionFuel == null) {
                break missingId;
            }

            id = R.id.actionHome;
            LinearLayout actionHome = ViewBindings.findChildViewById(rootView, id);
            if (actionHome == null) {
                break missingId;
            }

            id = R.id.actionParking;
            LinearLayout actionParking = ViewBindings.findChildViewById(rootView, id);
            if (actionParking == null) {
                break missingId;
            }

            id = R.id.actionWork;
            LinearLayout actionWork = ViewBindings.findChildViewById(rootView, id);
            if (actionWork == null) {
                break missingId;
            }

            id = R.id.btnBack;
            ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnEndNav;
            MaterialButton btnEndNav = ViewBindings.findChildViewById(rootView, id);
            if (btnEndNav == null) {
                break missingId;
            }

            id = R.id.btnMyCircles;
            MaterialButton btnMyCircles = ViewBindings.findChildViewById(rootView, id);
            if (btnMyCircles == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btnVoiceSearch;
            ImageView btnVoiceSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnVoiceSearch == null) {
                break missingId;
            }

            id = R.id.etSearch;
            EditText etSearch = ViewBindings.findChildViewById(rootView, id);
            if (etSearch == null) {
                break missingId;
            }

            id = R.id.fabLayer;
            FloatingActionButton fabLayer = ViewBindings.findChildViewById(rootView, id);
            if (fabLayer == null) {
                break missingId;
            }

            id = R.id.fabRecenter;
            FloatingActionButton fabRecenter = ViewBindings.findChildViewById(rootView, id);
            if (fabRecenter == null) {
                break missingId;
            }

            id = R.id.headerLayout;
            LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
            if (headerLayout == null) {
                break missingId;
            }

            id = R.id.ivManeuverIcon;
            ImageView ivManeuverIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivManeuverIcon == null) {
                break missingId;
            }

            id = R.id.ivNavigatorLogo;
            ImageView ivNavigatorLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivNavigatorLogo == null) {
                break missingId;
            }

            id = R.id.maneuverCard;
            CardView maneuverCard = ViewBindings.findChildViewById(rootView, id);
            if (maneuverCard == null) {
                break missingId;
            }

            id = R.id.mapView;
            MapView mapView = ViewBindings.findChildViewById(rootView, id);
            if (mapView == null) {
                break missingId;
            }

            id = R.id.modeDrive;
            TextView modeDrive = ViewBindings.findChildViewById(rootView, id);
            if (modeDrive == null) {
                break missingId;
            }

            id = R.id.modeEV;
            TextView modeEV = ViewBindings.findChildViewById(rootView, id);
            if (modeEV == null) {
                break missingId;
            }

            id = R.id.modeSelector;
            HorizontalScrollView modeSelector = ViewBindings.findChildViewById(rootView, id);
            if (modeSelector == null) {
                break missingId;
            }

            id = R.id.modeTransit;
            TextView modeTransit = ViewBindings.findChildViewById(rootView, id);
            if (modeTransit == null) {
                break missingId;
            }

            id = R.id.modeWalk;
            TextView modeWalk = ViewBindings.findChildViewById(rootView, id);
            if (modeWalk == null) {
                break missingId;
            }

            id = R.id.navInfoCard;
            CardView navInfoCard = ViewBindings.findChildViewById(rootView, id);
            if (navInfoCard == null) {
                break missingId;
            }

            // Placed between lookups, so if rootView is a ViewGroup but not a CoordinatorLayout,
            // the ClassCastException is thrown only after every lookup above has succeeded.
            CoordinatorLayout navigatorRoot = (CoordinatorLayout) rootView;

            id = R.id.quickActionsGrid;
            LinearLayout quickActionsGrid = ViewBindings.findChildViewById(rootView, id);
            if (quickActionsGrid == null) {
                break missingId;
            }

            id = R.id.searchCard;
            CardView searchCard = ViewBindings.findChildViewById(rootView, id);
            if (searchCard == null) {
                break missingId;
            }

            id = R.id.tvCurrentLocation;
            TextView tvCurrentLocation = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentLocation == null) {
                break missingId;
            }

            id = R.id.tvDistance;
            TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
            if (tvDistance == null) {
                break missingId;
            }

            id = R.id.tvDuration;
            TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvDuration == null) {
                break missingId;
            }

            id = R.id.tvEta;
            TextView tvEta = ViewBindings.findChildViewById(rootView, id);
            if (tvEta == null) {
                break missingId;
            }

            id = R.id.tvManeuverDistance;
            TextView tvManeuverDistance = ViewBindings.findChildViewById(rootView, id);
            if (tvManeuverDistance == null) {
                break missingId;
            }

            // Last lookup. On failure id still holds R.id.tvManeuverStreet. On success the block
            // falls through to the return without changing id.
            id = R.id.tvManeuverStreet;
            TextView tvManeuverStreet = ViewBindings.findChildViewById(rootView, id);
            if (tvManeuverStreet == null) {
                break missingId;
            }

            // Reached only when every lookup returned non-null. rootView is cast again here and is
            // the same object as navigatorRoot.
            return new ActivityNavigatorBinding((CoordinatorLayout) rootView, actionBusinessAds,
                    actionFuel, actionHome, actionParking, actionWork, btnBack, btnEndNav, btnMyCircles,
                    btnSettings, btnVoiceSearch, etSearch, fabLayer, fabRecenter, headerLayout,
                    ivManeuverIcon, ivNavigatorLogo, maneuverCard, mapView, modeDrive, modeEV,
                    modeSelector, modeTransit, modeWalk, navInfoCard, navigatorRoot, quickActionsGrid,
                    searchCard, tvCurrentLocation, tvDistance, tvDuration, tvEta, tvManeuverDistance,
                    tvManeuverStreet);
        }
        // Turns the numeric ID into its "package:type/name" form, for example
        // "com.raltefen:id/tvEta", so the message names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown instead of returning a partial binding, so no caller ever gets a binding with a
        // null field. The message names only the first missing view, not all of them.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
