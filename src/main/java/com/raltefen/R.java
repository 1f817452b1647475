package com.raltefen;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130837532;
        public static int slide_up = 2130837549;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int bottom_nav_colors = 2131099682;
        public static int champagne_gold = 2131099701;
        public static int light_gray = 2131099774;
        public static int mfah_dark_red = 2131100391;
        public static int mfah_red = 2131100392;
        public static int navigator_accent = 2131100448;
        public static int navigator_bg = 2131100449;
        public static int navigator_primary = 2131100450;
        public static int navigator_surface = 2131100451;
        public static int navigator_text_primary = 2131100452;
        public static int navigator_text_secondary = 2131100453;
        public static int premium_black = 2131100463;
        public static int refined_dark_gray = 2131100472;
        public static int white = 2131100576;

        private color() {
        }
    }

    public static final class dimen {
        public static int call_btn_size = 2131165268;
        public static int call_end_size = 2131165269;
        public static int call_panel_max = 2131165270;
        public static int call_pip_height = 2131165271;
        public static int call_pip_width = 2131165272;
        public static int call_title_size = 2131165273;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int all_in_the_family_poster = 2131230857;
        public static int archie_bunkers_place_poster = 2131230858;
        public static int card_dark_outline = 2131230869;
        public static int custom_seekbar_progress = 2131230889;
        public static int custom_seekbar_thumb = 2131230890;
        public static int fat_albert_poster = 2131230977;
        public static int fifth_element_poster = 2131230978;
        public static int glass_button_red = 2131230979;
        public static int glass_card = 2131230980;
        public static int glass_input = 2131230981;
        public static int golden_girls_poster = 2131230982;
        public static int good_times_poster = 2131230983;
        public static int hub_card_bg = 2131230988;
        public static int ic_back = 2131230990;
        public static int ic_bookmark = 2131230991;
        public static int ic_bookmark_filled = 2131230992;
        public static int ic_comment = 2131231001;
        public static int ic_heart = 2131231002;
        public static int ic_heart_filled = 2131231003;
        public static int ic_launcher_background = 2131231005;
        public static int ic_launcher_foreground = 2131231006;
        public static int ic_more_vert = 2131231010;
        public static int ic_navigator_business_store = 2131231015;
        public static int ic_pause = 2131231019;
        public static int ic_share = 2131231021;
        public static int ic_skip_next = 2131231022;
        public static int ic_verified = 2131231023;
        public static int indicator_active = 2131231025;
        public static int indicator_inactive = 2131231026;
        public static int mfah_app_icon = 2131231337;
        public static int mfah_app_icon_round = 2131231338;
        public static int mfah_app_intro = 2131231339;
        public static int mfah_door_cinema_left = 2131231340;
        public static int mfah_door_cinema_right = 2131231341;
        public static int mfah_door_cinema_scene = 2131231342;
        public static int mfah_door_mobile_left = 2131231343;
        public static int mfah_door_mobile_right = 2131231344;
        public static int mfah_door_mobile_scene = 2131231345;
        public static int mfah_door_navigator_left = 2131231346;
        public static int mfah_door_navigator_right = 2131231347;
        public static int mfah_door_navigator_scene = 2131231348;
        public static int mfah_home_background = 2131231349;
        public static int mfah_intro_glow = 2131231350;
        public static int mfah_intro_loading_bar = 2131231351;
        public static int mfah_listening_room_logo = 2131231352;
        public static int mfah_logo = 2131231353;
        public static int mfah_navigator_logo = 2131231354;
        public static int mfah_palmer_corporate_approved = 2131231355;
        public static int mfah_peanuts_charlie_brown_snoopy_show = 2131231356;
        public static int mfah_peanuts_classic_specials = 2131231357;
        public static int mfah_peanuts_snoopy_show = 2131231358;
        public static int mfah_peanuts_this_is_america = 2131231359;
        public static int mfah_premium_call_accept_bg = 2131231360;
        public static int mfah_premium_call_control_bg = 2131231361;
        public static int mfah_premium_call_end_bg = 2131231362;
        public static int mfah_premium_call_panel_bg = 2131231363;
        public static int mfah_premium_call_pip_bg = 2131231364;
        public static int mfah_radio_faded = 2131231365;
        public static int mfah_rooms_welcome = 2131231366;
        public static int mfah_spotlight_ads_tile = 2131231367;
        public static int mfah_spotlight_advertising_approved = 2131231368;
        public static int mfah_spotlight_cinema_tile = 2131231369;
        public static int mfah_spotlight_community_tile = 2131231370;
        public static int mfah_spotlight_logo_tile = 2131231371;
        public static int mfah_spotlight_mobile_official = 2131231372;
        public static int mfah_spotlight_navigator_tile = 2131231373;
        public static int mfah_spotlight_network_hero = 2131231374;
        public static int mfah_spotlight_radio_tile = 2131231375;
        public static int mfah_spotlight_tv_tile = 2131231376;
        public static int mfah_tv_logo = 2131231377;
        public static int navigator_mode_bg = 2131231416;
        public static int reel_gradient_overlay = 2131231434;
        public static int sanford_and_son_poster = 2131231435;
        public static int uncle_p_poster = 2131231596;
        public static int worst_happen_poster = 2131231599;

        private drawable() {
        }
    }

    public static final class id {
        public static int acceptCallBtn = 2131361808;
        public static int actionBusinessAds = 2131361845;
        public static int actionFuel = 2131361848;
        public static int actionHome = 2131361849;
        public static int actionParking = 2131361850;
        public static int actionWork = 2131361852;
        public static int albumArtworkBackground = 2131361878;
        public static int albumArtworkMini = 2131361879;
        public static int artistName = 2131361897;
        public static int attachBtn = 2131361900;
        public static int backButton = 2131361906;
        public static int backToTrendingButton = 2131361907;
        public static int backgroundLogo = 2131361908;
        public static int bottomSheet = 2131361922;
        public static int brandText = 2131361927;
        public static int btnAI = 2131361939;
        public static int btnApplyBusiness = 2131361940;
        public static int btnBack = 2131361941;
        public static int btnComment = 2131361942;
        public static int btnEndNav = 2131361943;
        public static int btnFollow = 2131361944;
        public static int btnLike = 2131361945;
        public static int btnMiniPlay = 2131361946;
        public static int btnMore = 2131361947;
        public static int btnMyCircles = 2131361948;
        public static int btnNearbyNavigate = 2131361949;
        public static int btnNext = 2131361950;
        public static int btnNextReel = 2131361951;
        public static int btnNotifications = 2131361952;
        public static int btnPlayPause = 2131361953;
        public static int btnReelFullscreen = 2131361954;
        public static int btnSave = 2131361955;
        public static int btnSettings = 2131361956;
        public static int btnShare = 2131361957;
        public static int btnSponsoredDetails = 2131361958;
        public static int btnSponsoredRoute = 2131361959;
        public static int btnVoiceSearch = 2131361960;
        public static int callStatusText = 2131361971;
        public static int callSwitchPanel = 2131361972;
        public static int callTimerText = 2131361973;
        public static int callTitleText = 2131361974;
        public static int callWaitingPanel = 2131361975;
        public static int cameraBtn = 2131361976;
        public static int cardFriends = 2131361979;
        public static int cardMedia = 2131361980;
        public static int cardMessages = 2131361981;
        public static int cardRooms = 2131361982;
        public static int chatOptionsBtn = 2131361999;
        public static int commentCount = 2131362013;
        public static int confirmPasswordInput = 2131362017;
        public static int controlsPanel = 2131362028;
        public static int createButton = 2131362037;
        public static int creatorAvatar = 2131362038;
        public static int creatorName = 2131362039;
        public static int declineCallBtn = 2131362059;
        public static int declineWaitingBtn = 2131362060;
        public static int demoBanner = 2131362065;
        public static int detailPane = 2131362073;
        public static int emailInput = 2131362103;
        public static int emojiBtn = 2131362107;
        public static int emptyState = 2131362108;
        public static int endCallBtn = 2131362110;
        public static int etSearch = 2131362118;
        public static int fabLayer = 2131362191;
        public static int fabRecenter = 2131362192;
        public static int flipCameraBtn = 2131362208;
        public static int forgotPasswordButton = 2131362213;
        public static int friendUidInput = 2131362217;
        public static int friendsListContainer = 2131362218;
        public static int groupGrid = 2131362235;
        public static int headerAvatar = 2131362239;
        public static int headerLayout = 2131362240;
        public static int headerLive = 2131362241;
        public static int headerMemberId = 2131362242;
        public static int headerUserName = 2131362243;
        public static int heroRadioCard = 2131362247;
        public static int holdAnswerBtn = 2131362251;
        public static int holdResumeBtn = 2131362252;
        public static int idPreview = 2131362265;
        public static int imageOnboarding = 2131362271;
        public static int imgSponsoredStore = 2131362272;
        public static int inboxListContainer = 2131362274;
        public static int incomingPanel = 2131362276;
        public static int indicatorLayout = 2131362278;
        public static int introArtwork = 2131362281;
        public static int introRoot = 2131362282;
        public static int ivEpisodeThumb = 2131362289;
        public static int ivManeuverIcon = 2131362290;
        public static int ivNavigatorLogo = 2131362291;
        public static int ivPlaceIcon = 2131362292;
        public static int ivSeriesPoster = 2131362293;
        public static int likeCount = 2131362304;
        public static int linkComics = 2131362308;
        public static int linkDrivePalmer = 2131362309;
        public static int linkInput = 2131362310;
        public static int linkMagazine = 2131362311;
        public static int linkNews = 2131362312;
        public static int linkRadioNetwork = 2131362313;
        public static int linkSignalBank = 2131362314;
        public static int linkSignalIntel = 2131362315;
        public static int linkTitle = 2131362316;
        public static int linkTravel = 2131362317;
        public static int listPane = 2131362319;
        public static int loadingProgress = 2131362322;
        public static int localVideoView = 2131362323;
        public static int loginButton = 2131362328;
        public static int loginSubtitle = 2131362329;
        public static int loginTitle = 2131362330;
        public static int mainScroll = 2131362334;
        public static int maneuverCard = 2131362336;
        public static int mapView = 2131362338;
        public static int mediaStatus = 2131362366;
        public static int memberId = 2131362369;
        public static int messageInput = 2131362371;
        public static int messagesContainer = 2131362372;
        public static int messagesRoot = 2131362373;
        public static int messagesScroll = 2131362374;
        public static int miniArtist = 2131362377;
        public static int miniArtwork = 2131362378;
        public static int miniControls = 2131362379;
        public static int miniPlayer = 2131362380;
        public static int miniTitle = 2131362381;
        public static int modeDrive = 2131362382;
        public static int modeEV = 2131362383;
        public static int modeSelector = 2131362384;
        public static int modeTransit = 2131362385;
        public static int modeWalk = 2131362386;
        public static int nameInput = 2131362420;
        public static int navBoxOfficeTickets = 2131362423;
        public static int navDock = 2131362424;
        public static int navGenres = 2131362425;
        public static int navGroupHub = 2131362426;
        public static int navInfoCard = 2131362427;
        public static int navMessages = 2131362428;
        public static int navNavigator = 2131362429;
        public static int navPlaylists = 2131362430;
        public static int navPodcasts = 2131362431;
        public static int navReels = 2131362432;
        public static int navRooms = 2131362433;
        public static int navTrending = 2131362434;
        public static int navVideos = 2131362435;
        public static int nav_home = 2131362437;
        public static int nav_music = 2131362438;
        public static int nav_news = 2131362439;
        public static int nav_profile = 2131362440;
        public static int nav_radio = 2131362441;
        public static int navigatorRoot = 2131362452;
        public static int navigatorTileIcon = 2131362453;
        public static int networkText = 2131362454;
        public static int newChatBtn = 2131362458;
        public static int newPrivateGroupBtn = 2131362459;
        public static int openCreatorStudio = 2131362476;
        public static int openMediaCatalog = 2131362477;
        public static int openYouTubeButton = 2131362478;
        public static int optionAudioLanguage = 2131362493;
        public static int optionCaptions = 2131362494;
        public static int optionCopyLink = 2131362495;
        public static int optionPlaybackSpeed = 2131362496;
        public static int optionReport = 2131362497;
        public static int optionSaveReel = 2131362498;
        public static int optionVideoQuality = 2131362499;
        public static int passwordInput = 2131362509;
        public static int pendingRequestsContainer = 2131362517;
        public static int placeAddress = 2131362520;
        public static int placeName = 2131362521;
        public static int placeRating = 2131362522;
        public static int placeType = 2131362523;
        public static int playButton = 2131362524;
        public static int playerScreenHeader = 2131362525;
        public static int playerTitleText = 2131362526;
        public static int playerView = 2131362527;
        public static int profileCard = 2131362539;
        public static int quickActionsGrid = 2131362543;
        public static int quickFriendsContainer = 2131362544;
        public static int recentlyPlayedList = 2131362547;
        public static int recipientAvatar = 2131362548;
        public static int recipientMfahId = 2131362549;
        public static int recipientName = 2131362550;
        public static int recipientStatus = 2131362551;
        public static int recoveryBuildStamp = 2131362552;
        public static int recyclerView = 2131362555;
        public static int reelsStatus = 2131362556;
        public static int registerButton = 2131362557;
        public static int registerSubtitle = 2131362558;
        public static int registerTitle = 2131362559;
        public static int remoteVideoView = 2131362560;
        public static int retryStartup = 2131362562;
        public static int routeText = 2131362571;
        public static int rowCallPrivacy = 2131362572;
        public static int rowFriends = 2131362573;
        public static int rowLinkAccounts = 2131362574;
        public static int rowLogout = 2131362575;
        public static int rowMusicRegister = 2131362576;
        public static int rowMusicSignIn = 2131362577;
        public static int rowPhoneCenter = 2131362578;
        public static int rowProfile = 2131362579;
        public static int rowRestoreMusic = 2131362580;
        public static int rowRooms = 2131362581;
        public static int rvEpisodes = 2131362584;
        public static int rvNearby = 2131362585;
        public static int rvSponsoredBusinesses = 2131362586;
        public static int rvTransit = 2131362587;
        public static int searchCard = 2131362600;
        public static int sectionHeaderMedia = 2131362612;
        public static int sectionHeaderMusic = 2131362613;
        public static int sectionHeaderNetwork = 2131362614;
        public static int sectionHeaderSocial = 2131362615;
        public static int sectionTitle = 2131362616;
        public static int sendButton = 2131362624;
        public static int sendFriendRequestButton = 2131362625;
        public static int shareFriendUidInput = 2131362627;
        public static int shareToFriendButton = 2131362628;
        public static int sharedWithMeContainer = 2131362632;
        public static int signInButton = 2131362640;
        public static int skipIntro = 2131362643;
        public static int slidingPaneLayout = 2131362646;
        public static int songArtist = 2131362651;
        public static int songArtwork = 2131362652;
        public static int songProgressBar = 2131362653;
        public static int songTitle = 2131362654;
        public static int sponsoredHeader = 2131362661;
        public static int startupProgress = 2131362674;
        public static int stationName = 2131362677;
        public static int stationTitle = 2131362678;
        public static int statusText = 2131362679;
        public static int switchCallsBtn = 2131362696;
        public static int tabCommunity = 2131362697;
        public static int tabHome = 2131362698;
        public static int tabLibrary = 2131362699;
        public static int tabMedia = 2131362700;
        public static int tabSearch = 2131362702;
        public static int telecomText = 2131362716;
        public static int textDescription = 2131362721;
        public static int textTitle = 2131362726;
        public static int thumb = 2131362743;
        public static int toggleMicBtn = 2131362760;
        public static int toggleSpeakerBtn = 2131362761;
        public static int toggleVideoBtn = 2131362762;
        public static int topBar = 2131362765;
        public static int transitDetails = 2131362768;
        public static int transitIcon = 2131362769;
        public static int transitName = 2131362770;
        public static int tvCurrentLocation = 2131362782;
        public static int tvDistance = 2131362783;
        public static int tvDuration = 2131362784;
        public static int tvEpisodeDuration = 2131362785;
        public static int tvEpisodeTitle = 2131362786;
        public static int tvEta = 2131362787;
        public static int tvEvAvailability = 2131362788;
        public static int tvManeuverDistance = 2131362789;
        public static int tvManeuverStreet = 2131362790;
        public static int tvNearbyAddress = 2131362791;
        public static int tvNearbyDetails = 2131362792;
        public static int tvNearbyName = 2131362793;
        public static int tvSeriesDescription = 2131362794;
        public static int tvSeriesTitle = 2131362795;
        public static int tvSponsoredAddress = 2131362796;
        public static int tvSponsoredName = 2131362797;
        public static int tvSponsoredRating = 2131362798;
        public static int uploadReel = 2131362804;
        public static int userAvatar = 2131362807;
        public static int userName = 2131362808;
        public static int verifiedBadge = 2131362809;
        public static int videoCallBtn = 2131362812;
        public static int videoIdText = 2131362813;
        public static int videoThumbnail = 2131362814;
        public static int videoTitle = 2131362815;
        public static int viewPager = 2131362817;
        public static int voiceCallBtn = 2131362827;
        public static int waitingCallerText = 2131362828;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_call = 2131558428;
        public static int activity_friends_hub = 2131558430;
        public static int activity_group_hub = 2131558431;
        public static int activity_login = 2131558432;
        public static int activity_main = 2131558433;
        public static int activity_messages = 2131558434;
        public static int activity_mfah_intro = 2131558435;
        public static int activity_mfah_loading = 2131558436;
        public static int activity_navigator = 2131558437;
        public static int activity_now_playing = 2131558438;
        public static int activity_onboarding = 2131558439;
        public static int activity_reels = 2131558440;
        public static int activity_register = 2131558441;
        public static int activity_series_detail = 2131558442;
        public static int activity_settings = 2131558443;
        public static int activity_trending = 2131558444;
        public static int activity_youtube_player = 2131558445;
        public static int item_episode = 2131558476;
        public static int item_media_hub_row = 2131558477;
        public static int item_navigator_nearby_business = 2131558478;
        public static int item_navigator_place = 2131558479;
        public static int item_navigator_sponsored_business = 2131558480;
        public static int item_navigator_transit = 2131558481;
        public static int item_network_link = 2131558482;
        public static int item_onboarding = 2131558483;
        public static int item_recently_played = 2131558484;
        public static int item_reel = 2131558485;
        public static int item_section_header = 2131558486;
        public static int item_trending = 2131558487;
        public static int item_video = 2131558488;
        public static int layout_reels_more_options = 2131558489;
        public static int navigator_bottom_sheet = 2131558554;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_menu = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int intro = 2131886082;
        public static int map_style_luxury = 2131886083;
        public static int mfah_bell_elite = 2131886084;
        public static int mfah_bell_legacy = 2131886085;
        public static int mfah_bell_majesty = 2131886086;
        public static int mfah_bell_phantom = 2131886087;
        public static int mfah_bell_rose = 2131886088;
        public static int mfah_bell_royal = 2131886089;
        public static int mfah_bell_ruby = 2131886090;
        public static int mfah_bell_velocity = 2131886091;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951646;
        public static int continue_text = 2131951689;
        public static int enter_email = 2131951696;
        public static int enter_email_first = 2131951697;
        public static int enter_friend_id = 2131951698;
        public static int enter_password = 2131951699;
        public static int ev_availability = 2131951723;
        public static int friends_hub = 2131951784;
        public static int gcm_defaultSenderId = 2131951785;
        public static int google_api_key = 2131951786;
        public static int google_app_id = 2131951787;
        public static int google_crash_reporting_api_key = 2131951788;
        public static int google_storage_bucket = 2131951789;
        public static int live_status = 2131951796;
        public static int login_failed = 2131951797;
        public static int mapbox_access_token = 2131951814;
        public static int mode_drive = 2131951872;
        public static int mode_ev = 2131951873;
        public static int mode_transit = 2131951874;
        public static int mode_walk = 2131951875;
        public static int navigator_subtitle = 2131951939;
        public static int navigator_title = 2131951940;
        public static int nearby_places = 2131951941;
        public static int off_air_status = 2131951944;
        public static int pause_action = 2131951951;
        public static int pending_requests = 2131951952;
        public static int play_action = 2131951953;
        public static int project_id = 2131951954;
        public static int radio_title = 2131951955;
        public static int reset_email_failed = 2131951958;
        public static int reset_email_sent = 2131951959;
        public static int search_hint = 2131951960;
        public static int send = 2131951966;
        public static int send_friend_request = 2131951967;
        public static int shared_with_me = 2131951968;
        public static int signed_in = 2131951971;
        public static int signing_in = 2131951972;
        public static int stop_action = 2131951974;
        public static int terms_and_conditions = 2131952336;
        public static int transit_agencies = 2131952337;
        public static int type_a_message = 2131952338;
        public static int video_title = 2131952339;

        private string() {
        }
    }

    public static final class style {
        public static int BottomNavIcon = 2132017443;
        public static int BottomNavTab = 2132017444;
        public static int BottomNavText = 2132017445;
        public static int CircleImage = 2132017449;
        public static int MediaHubIcon = 2132017508;
        public static int MediaHubItem = 2132017509;
        public static int MediaHubText = 2132017510;
        public static int NavigatorModeItem = 2132017511;
        public static int NavigatorQuickAction = 2132017512;
        public static int NavigatorQuickActionIcon = 2132017513;
        public static int NavigatorQuickActionText = 2132017514;
        public static int Theme_RalteFen = 2132017814;
        public static int Theme_MFAH_Navigator = 2132017813;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2132148224;
        public static int backup_rules = 2132148225;
        public static int data_extraction_rules = 2132148226;

        private xml() {
        }
    }
}
