/*
 * Ties the main screen's layout to typed fields so callers reach its views without their own id
 * lookups. The inflate overloads build the view tree from R.layout.activity_main, optionally add
 * it to a parent, and pass the root to bind. bind finds each required child by id and wraps the
 * included item layouts in their own binding objects. It then hands everything to the private
 * constructor, which stores final references; getRoot returns the top ConstraintLayout. If any
 * required id is missing, bind throws a NullPointerException naming that resource, so a
 * half-filled binding is never returned.
 */
package com.raltefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.raltefen.R;

/**
 * Immutable holder: every field is final and is assigned exactly once in the private constructor,
 * which only bind calls. Callers therefore get a complete set of views or an exception, never a
 * mix.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the same view that was passed to bind,
   * cast to ConstraintLayout, so the layout's root element must be that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backgroundLogo;

  @NonNull
  public final FloatingActionButton btnAI;

  @NonNull
  public final ImageView btnMiniPlay;

  @NonNull
  public final ImageView btnNotifications;

  @NonNull
  public final ImageView btnSettings;

  @NonNull
  public final ImageView headerAvatar;

  @NonNull
  public final FrameLayout headerLive;

  @NonNull
  public final TextView headerMemberId;

  @NonNull
  public final TextView headerUserName;

  @NonNull
  public final CardView heroRadioCard;

  /**
   * The eight link fields are nested bindings rather than raw views. bind looks up each included
   * view by its id and passes it to ItemNetworkLinkBinding.bind, so the widgets inside each link
   * are reached through the nested object.
   */
  @NonNull
  public final ItemNetworkLinkBinding linkComics;

  @NonNull
  public final ItemNetworkLinkBinding linkDrivePalmer;

  @NonNull
  public final ItemNetworkLinkBinding linkMagazine;

  @NonNull
  public final ItemNetworkLinkBinding linkNews;

  @NonNull
  public final ItemNetworkLinkBinding linkRadioNetwork;

  @NonNull
  public final ItemNetworkLinkBinding linkSignalBank;

  @NonNull
  public final ItemNetworkLinkBinding linkSignalIntel;

  @NonNull
  public final ItemNetworkLinkBinding linkTravel;

  /**
   * Plain view references like this one are the exact objects found under the root by id. Each
   * type is fixed by the declared field type, and a mismatch surfaces as a ClassCastException in
   * bind.
   */
  @NonNull
  public final ScrollView mainScroll;

  @NonNull
  public final TextView miniArtist;

  @NonNull
  public final ImageView miniArtwork;

  @NonNull
  public final LinearLayout miniControls;

  @NonNull
  public final CardView miniPlayer;

  @NonNull
  public final TextView miniTitle;

  /**
   * Eleven LinearLayout fields with the nav prefix follow, and only navDock among them is a
   * CardView. Because so many neighbours share a type, their order here, in the constructor and in
   * bind's final call must stay aligned.
   */
  @NonNull
  public final LinearLayout navBoxOfficeTickets;

  @NonNull
  public final CardView navDock;

  @NonNull
  public final LinearLayout navGenres;

  @NonNull
  public final LinearLayout navGroupHub;

  @NonNull
  public final LinearLayout navMessages;

  @NonNull
  public final LinearLayout navNavigator;

  @NonNull
  public final LinearLayout navPlaylists;

  @NonNull
  public final LinearLayout navPodcasts;

  @NonNull
  public final LinearLayout navReels;

  @NonNull
  public final LinearLayout navRooms;

  @NonNull
  public final LinearLayout navVideos;

  @NonNull
  public final ImageView navigatorTileIcon;

  @NonNull
  public final Button openCreatorStudio;

  @NonNull
  public final Button openMediaCatalog;

  @NonNull
  public final CardView profileCard;

  @NonNull
  public final LinearLayout recentlyPlayedList;

  @NonNull
  public final TextView recoveryBuildStamp;

  /**
   * The four section header fields are nested ItemSectionHeaderBinding objects, built by bind from
   * the included views with these ids, just as the link fields are.
   */
  @NonNull
  public final ItemSectionHeaderBinding sectionHeaderMedia;

  @NonNull
  public final ItemSectionHeaderBinding sectionHeaderMusic;

  @NonNull
  public final ItemSectionHeaderBinding sectionHeaderNetwork;

  @NonNull
  public final ItemSectionHeaderBinding sectionHeaderSocial;

  /**
   * The five tab fields are LinearLayouts found by id like the nav group. They are stored as
   * found, with no listeners or state attached here.
   */
  @NonNull
  public final LinearLayout tabCommunity;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final LinearLayout tabLibrary;

  @NonNull
  public final LinearLayout tabMedia;

  @NonNull
  public final LinearLayout tabSearch;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backgroundLogo, @NonNull FloatingActionButton btnAI,
      @NonNull ImageView btnMiniPlay, @NonNull ImageView btnNotifications,
      @NonNull ImageView btnSettings, @NonNull ImageView headerAvatar,
      @NonNull FrameLayout headerLive, @NonNull TextView headerMemberId,
      @NonNull TextView headerUserName, @NonNull CardView heroRadioCard,
      @NonNull ItemNetworkLinkBinding linkComics, @NonNull ItemNetworkLinkBinding linkDrivePalmer,
      @NonNull ItemNetworkLinkBinding linkMagazine, @NonNull ItemNetworkLinkBinding linkNews,
      @NonNull ItemNetworkLinkBinding linkRadioNetwork,
      @NonNull ItemNetworkLinkBinding linkSignalBank,
      @NonNull ItemNetworkLinkBinding linkSignalIntel, @NonNull ItemNetworkLinkBinding linkTravel,
      @NonNull ScrollView mainScroll, @NonNull TextView miniArtist, @NonNull ImageView miniArtwork,
      @NonNull LinearLayout miniControls, @NonNull CardView miniPlayer, @NonNull TextView miniTitle,
      @NonNull LinearLayout navBoxOfficeTickets, @NonNull CardView navDock,
      @NonNull LinearLayout navGenres, @NonNull LinearLayout navGroupHub,
      @NonNull LinearLayout navMessages, @NonNull LinearLayout navNavigator,
      @NonNull LinearLayout navPlaylists, @NonNull LinearLayout navPodcasts,
      @NonNull LinearLayout navReels, @NonNull LinearLayout navRooms,
      @NonNull LinearLayout navVideos, @NonNull ImageView navigatorTileIcon,
      @NonNull Button openCreatorStudio, @NonNull Button openMediaCatalog,
      @NonNull CardView profileCard, @NonNull LinearLayout recentlyPlayedList,
      @NonNull TextView recoveryBuildStamp, @NonNull ItemSectionHeaderBinding sectionHeaderMedia,
      @NonNull ItemSectionHeaderBinding sectionHeaderMusic,
      @NonNull ItemSectionHeaderBinding sectionHeaderNetwork,
      @NonNull ItemSectionHeaderBinding sectionHeaderSocial, @NonNull LinearLayout tabCommunity,
      @NonNull LinearLayout tabHome, @NonNull LinearLayout tabLibrary,
      @NonNull LinearLayout tabMedia, @NonNull LinearLayout tabSearch) {
    // Straight one-to-one assignments with no copying or validation; all checking has already
    // happened in bind before this runs.
    this.rootView = rootView;
    this.backgroundLogo = backgroundLogo;
    this.btnAI = btnAI;
    this.btnMiniPlay = btnMiniPlay;
    this.btnNotifications = btnNotifications;
    this.btnSettings = btnSettings;
    this.headerAvatar = headerAvatar;
    this.headerLive = headerLive;
    this.headerMemberId = headerMemberId;
    this.headerUserName = headerUserName;
    this.heroRadioCard = heroRadioCard;
    this.linkComics = linkComics;
    this.linkDrivePalmer = linkDrivePalmer;
    this.linkMagazine = linkMagazine;
    this.linkNews = linkNews;
    this.linkRadioNetwork = linkRadioNetwork;
    this.linkSignalBank = linkSignalBank;
    this.linkSignalIntel = linkSignalIntel;
    this.linkTravel = linkTravel;
    this.mainScroll = mainScroll;
    this.miniArtist = miniArtist;
    this.miniArtwork = miniArtwork;
    this.miniControls = miniControls;
    this.miniPlayer = miniPlayer;
    this.miniTitle = miniTitle;
    this.navBoxOfficeTickets = navBoxOfficeTickets;
    this.navDock = navDock;
    this.navGenres = navGenres;
    this.navGroupHub = navGroupHub;
    this.navMessages = navMessages;
    this.navNavigator = navNavigator;
    this.navPlaylists = navPlaylists;
    this.navPodcasts = navPodcasts;
    this.navReels = navReels;
    this.navRooms = navRooms;
    this.navVideos = navVideos;
    this.navigatorTileIcon = navigatorTileIcon;
    this.openCreatorStudio = openCreatorStudio;
    this.openMediaCatalog = openMediaCatalog;
    this.profileCard = profileCard;
    this.recentlyPlayedList = recentlyPlayedList;
    this.recoveryBuildStamp = recoveryBuildStamp;
    this.sectionHeaderMedia = sectionHeaderMedia;
    this.sectionHeaderMusic = sectionHeaderMusic;
    this.sectionHeaderNetwork = sectionHeaderNetwork;
    this.sectionHeaderSocial = sectionHeaderSocial;
    this.tabCommunity = tabCommunity;
    this.tabHome = tabHome;
    this.tabLibrary = tabLibrary;
    this.tabMedia = tabMedia;
    this.tabSearch = tabSearch;
  }

  /**
   * Satisfies ViewBinding and returns the same ConstraintLayout instance on every call, narrowed
   * from View to the concrete root type.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent and attachToParent false, so the tree is created
   * detached. The root gets no LayoutParams generated from a parent, and the caller must add
   * getRoot somewhere to show it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true requires a non-null parent, because the add step below dereferences
   * it. With a parent but false, the parent only supplies LayoutParams for the root and the tree
   * stays detached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's own attach flag is always false, even when attaching is requested. That way
    // inflate returns the layout's own root, rather than the parent that LayoutInflater returns
    // when it attaches. It also means bind below always receives the activity_main root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand here, after inflation, so that the view passed to bind is always
    // the layout root whichever flag was given.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, but its lookups search only below root, so the parent's other
    // children cannot be matched by id.
    return bind(root);
  }

  /**
   * Precondition: rootView must be the root of activity_main, or an equivalent tree with every id
   * present, and must itself be a ConstraintLayout. The cast happens only in the final constructor
   * call, so a wrong root type shows up as a ClassCastException only after every lookup has
   * succeeded.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The labelled block replaces a chain of nested ifs. Any break skips the return and falls
    // through to the throw, with id still holding the id that just failed. For example, if
    // backgroundLogo and btnAI are found but btnMiniPlay is not, id equals R.id.btnMiniPlay when
    // the break runs, and the message names that resource.
    missingId: {
      id = R.id.backgroundLogo;
      // ViewBindings.findChildViewById searches the children of rootView rather than rootView
      // itself, and returns null when nothing matches. The result type is inferred from the local
      // variable, so a view of another class under this id fails with a ClassCastException instead
      // of reaching the null check.
      ImageView backgroundLogo = ViewBindings.findChildViewById(rootView, id);
      if (backgroundLogo == null) {
        break missingId;
      }

      id = R.id.btnAI;
      FloatingActionButton btnAI = ViewBindings.findChildViewById(rootView, id);
      if (btnAI == null) {
        break missingId;
      }

      id = R.id.btnMiniPlay;
      ImageView btnMiniPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniPlay == null) {
        break missingId;
      }

      id = R.id.btnNotifications;
      ImageView btnNotifications = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifications == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.headerAvatar;
      ImageView headerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (headerAvatar == null) {
        break missingId;
      }

      id = R.id.headerLive;
      FrameLayout headerLive = ViewBindings.findChildViewById(rootView, id);
      if (headerLive == null) {
        break missingId;
      }

      id = R.id.headerMemberId;
      TextView headerMemberId = ViewBindings.findChildViewById(rootView, id);
      if (headerMemberId == null) {
        break missingId;
      }

      id = R.id.headerUserName;
      TextView headerUserName = ViewBindings.findChildViewById(rootView, id);
      if (headerUserName == null) {
        break missingId;
      }

      id = R.id.heroRadioCard;
      CardView heroRadioCard = ViewBindings.findChildViewById(rootView, id);
      if (heroRadioCard == null) {
        break missingId;
      }

      // Included layouts are looked up as plain View, since the nested binding decides how to read
      // their contents.
      id = R.id.linkComics;
      View linkComics = ViewBindings.findChildViewById(rootView, id);
      if (linkComics == null) {
        break missingId;
      }
      // Wrapping happens only after the null check, so ItemNetworkLinkBinding.bind is never handed
      // null. The same look-up, check, then wrap sequence repeats for each of the eight links.
      ItemNetworkLinkBinding binding_linkComics = ItemNetworkLinkBinding.bind(linkComics);

      id = R.id.linkDrivePalmer;
      View linkDrivePalmer = ViewBindings.findChildViewById(rootView, id);
      if (linkDrivePalmer == null) {
        break missingId;
      }
      ItemNetworkLinkBinding binding_linkDrivePalmer = ItemNetworkLinkBinding.bind(linkDrivePalmer);

      id = R.id.linkMagazine;
      View linkMagazine = ViewBindings.findChildViewById(rootView, id);
      if (linkMagazine == null) {
        break missingId;
      }
      ItemNetworkLinkBinding binding_linkMagazine = ItemNetworkLinkBinding.bind(linkMagazine);

      id = R.id.linkNews;
      View linkNews = ViewBindings.findChildViewById(rootView, id);
      if (linkNews == null) {
        break missingId;
      }
      ItemNetworkLinkBinding binding_linkNews = ItemNetworkLinkBinding.bind(linkNews);

      id = R.id.linkRadioNetwork;
      View linkRadioNetwork = ViewBindings.findChildViewById(rootView, id);
      if (linkRadioNetwork == null) {
        break missingId;
      }
      ItemNetworkLinkBinding binding_linkRadioNetwork = ItemNetworkLinkBinding.bind(linkRadioNetwork);

      id = R.id.linkSignalBank;
      View linkSignalBank = ViewBindings.findChildViewById(rootView, id);
      if (linkSignalBank == null) {
        break missingId;
      }
      ItemNetworkLinkBinding binding_linkSignalBank = ItemNetworkLinkBinding.bind(linkSignalBank);

      id = R.id.linkSignalIntel;
      View linkSignalIntel = ViewBindings.findChildViewById(rootView, id);
      if (linkSignalIntel == null) {
        break missingId;
      }
      ItemNetworkLinkBinding binding_linkSignalIntel = ItemNetworkLinkBinding.bind(linkSignalIntel);

      id = R.id.linkTravel;
      View linkTravel = ViewBindings.findChildViewById(rootView, id);
      if (linkTravel == null) {
        break missingId;
      }
      // Last of the link wrappers; from here plain views resume. The nested bindings are created
      // even if a later lookup fails, in which case they are simply discarded with the exception.
      ItemNetworkLinkBinding binding_linkTravel = ItemNetworkLinkBinding.bind(linkTravel);

      // Lookups run in alphabetical order of id name, not in layout order. When several views are
      // missing, the one reported is the first alphabetically, for example backgroundLogo before
      // tabSearch.
      id = R.id.mainScroll;
      ScrollView mainScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.miniArtist;
      TextView miniArtist = ViewBindings.findChildViewById(rootView, id);
      if (miniArtist == null) {
        break missingId;
      }

      id = R.id.miniArtwork;
      ImageView miniArtwork = ViewBindings.findChildViewById(rootView, id);
      if (miniArtwork == null) {
        break missingId;
      }

      id = R.id.miniControls;
      LinearLayout miniControls = ViewBindings.findChildViewById(rootView, id);
      if (miniControls == null) {
        break missingId;
      }

      id = R.id.miniPlayer;
      CardView miniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.miniTitle;
      TextView miniTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniTitle == null) {
        break missingId;
      }

      // The nav group is checked one id at a time like the rest. Removing any of these ids from
      // the layout makes every bind call throw until the matching field and lookup are removed
      // together.
      id = R.id.navBoxOfficeTickets;
      LinearLayout navBoxOfficeTickets = ViewBindings.findChildViewById(rootView, id);
      if (navBoxOfficeTickets == null) {
        break missingId;
      }

      id = R.id.navDock;
      CardView navDock = ViewBindings.findChildViewById(rootView, id);
      if (navDock == null) {
        break missingId;
      }

      id = R.id.navGenres;
      LinearLayout navGenres = ViewBindings.findChildViewById(rootView, id);
      if (navGenres == null) {
        break missingId;
      }

      id = R.id.navGroupHub;
      LinearLayout navGroupHub = ViewBindings.findChildViewById(rootView, id);
      if (navGroupHub == null) {
        break missingId;
      }

      id = R.id.navMessages;
      LinearLayout navMessages = ViewBindings.findChildViewById(rootView, id);
      if (navMessages == null) {
        break missingId;
      }

      id = R.id.navNavigator;
      LinearLayout navNavigator = ViewBindings.findChildViewById(rootView, id);
      if (navNavigator == null) {
        break missingId;
      }

      id = R.id.navPlaylists;
      LinearLayout navPlaylists = ViewBindings.findChildViewById(rootView, id);
      if (navPlaylists == null) {
        break missingId;
      }

      id = R.id.navPodcasts;
      LinearLayout navPodcasts = ViewBindings.findChildViewById(rootView, id);
      if (navPodcasts == null) {
        break missingId;
      }

      id = R.id.navReels;
      LinearLayout navReels = ViewBindings.findChildViewById(rootView, id);
      if (navReels == null) {
        break missingId;
      }

      id = R.id.navRooms;
      LinearLayout navRooms = ViewBindings.findChildViewById(rootView, id);
      if (navRooms == null) {
        break missingId;
      }

      id = R.id.navVideos;
      LinearLayout navVideos = ViewBindings.findChildViewById(rootView, id);
      if (navVideos == null) {
        break missingId;
      }

      id = R.id.navigatorTileIcon;
      ImageView navigatorTileIcon = ViewBindings.findChildViewById(rootView, id);
      if (navigatorTileIcon == null) {
        break missingId;
      }

      id = R.id.openCreatorStudio;
      Button openCreatorStudio = ViewBindings.findChildViewById(rootView, id);
      if (openCreatorStudio == null) {
        break missingId;
      }

      id = R.id.openMediaCatalog;
      Button openMediaCatalog = ViewBindings.findChildViewById(rootView, id);
      if (openMediaCatalog == null) {
        break missingId;
      }

      id = R.id.profileCard;
      CardView profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.recentlyPlayedList;
      LinearLayout recentlyPlayedList = ViewBindings.findChildViewById(rootView, id);
      if (recentlyPlayedList == null) {
        break missingId;
      }

      id = R.id.recoveryBuildStamp;
      TextView recoveryBuildStamp = ViewBindings.findChildViewById(rootView, id);
      if (recoveryBuildStamp == null) {
        break missingId;
      }

      // Section headers follow the same sequence as the links: find as View, break on null, then
      // wrap with ItemSectionHeaderBinding.bind.
      id = R.id.sectionHeaderMedia;
      View sectionHeaderMedia = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderMedia == null) {
        break missingId;
      }
      ItemSectionHeaderBinding binding_sectionHeaderMedia = ItemSectionHeaderBinding.bind(sectionHeaderMedia);

      id = R.id.sectionHeaderMusic;
      View sectionHeaderMusic = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderMusic == null) {
        break missingId;
      }
      ItemSectionHeaderBinding binding_sectionHeaderMusic = ItemSectionHeaderBinding.bind(sectionHeaderMusic);

      id = R.id.sectionHeaderNetwork;
      View sectionHeaderNetwork = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderNetwork == null) {
        break missingId;
      }
      ItemSectionHeaderBinding binding_sectionHeaderNetwork = ItemSectionHeaderBinding.bind(sectionHeaderNetwork);

      id = R.id.sectionHeaderSocial;
      View sectionHeaderSocial = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderSocial == null) {
        break missingId;
      }
      ItemSectionHeaderBinding binding_sectionHeaderSocial = ItemSectionHeaderBinding.bind(sectionHeaderSocial);

      id = R.id.tabCommunity;
      LinearLayout tabCommunity = ViewBindings.findChildViewById(rootView, id);
      if (tabCommunity == null) {
        break missingId;
      }

      id = R.id.tabHome;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tabLibrary;
      LinearLayout tabLibrary = ViewBindings.findChildViewById(rootView, id);
      if (tabLibrary == null) {
        break missingId;
      }

      id = R.id.tabMedia;
      LinearLayout tabMedia = ViewBindings.findChildViewById(rootView, id);
      if (tabMedia == null) {
        break missingId;
      }

      // Final required lookup; passing this check is the only path that reaches the return below.
      id = R.id.tabSearch;
      LinearLayout tabSearch = ViewBindings.findChildViewById(rootView, id);
      if (tabSearch == null) {
        break missingId;
      }

      // Arguments must be listed in the constructor's parameter order; each local here is already
      // known non-null. The cast of rootView is the one unchecked step left, and it throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, backgroundLogo, btnAI,
          btnMiniPlay, btnNotifications, btnSettings, headerAvatar, headerLive, headerMemberId,
          headerUserName, heroRadioCard, binding_linkComics, binding_linkDrivePalmer,
          binding_linkMagazine, binding_linkNews, binding_linkRadioNetwork, binding_linkSignalBank,
          binding_linkSignalIntel, binding_linkTravel, mainScroll, miniArtist, miniArtwork,
          miniControls, miniPlayer, miniTitle, navBoxOfficeTickets, navDock, navGenres,
          navGroupHub, navMessages, navNavigator, navPlaylists, navPodcasts, navReels, navRooms,
          navVideos, navigatorTileIcon, openCreatorStudio, openMediaCatalog, profileCard,
          recentlyPlayedList, recoveryBuildStamp, binding_sectionHeaderMedia,
          binding_sectionHeaderMusic, binding_sectionHeaderNetwork, binding_sectionHeaderSocial,
          tabCommunity, tabHome, tabLibrary, tabMedia, tabSearch);
    }
    // Reached only by a break, so id is set to the failing lookup. getResourceName gives the full
    // "package:type/entry" form rather than a bare number, and it throws
    // Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is used for a missing view, with the resource name appended to a
    // fixed prefix so the log shows which id the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
