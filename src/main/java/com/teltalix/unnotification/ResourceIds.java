/*
 * Holds one public int constant per name for views, layouts and layout attributes, and gives each
 * name a distinct value. The values form one unbroken run from 2131296256 at ALT to 2131296768 at
 * wrap_content. Each field's value is the run's start plus its position in the field list, which
 * is sorted by character code. Most fields are compile-time constants set where they are declared;
 * the rest are blank finals that the static block assigns during class initialization. The class
 * declares no methods and no mutable state, so callers only read these fields.
 */
package com.teltalix.unnotification;

/**
 * Declared final, so it cannot be subclassed. Java supplies a public no-argument constructor
 * because none is declared, but no instance is needed since every member is static.
 */
public final class ResourceIds {
    /**
     * Names are sorted by character code rather than alphabetically ignoring case. The
     * all-uppercase names come first because uppercase letters have lower codes than lowercase
     * ones. That is why TOP_START (2131296269) still sits below accelerate (2131296270).
     */
    public static final int ALT = 2131296256;
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    public static final int CTRL = 2131296259;
    public static final int FUNCTION = 2131296260;
    public static final int META = 2131296261;
    public static final int NO_DEBUG = 2131296262;
    public static final int SHIFT = 2131296263;
    public static final int SHOW_ALL = 2131296264;
    public static final int SHOW_PATH = 2131296265;
    public static final int SHOW_PROGRESS = 2131296266;
    public static final int SYM = 2131296267;
    public static final int TOP_END = 2131296268;
    public static final int TOP_START = 2131296269;
    public static final int accelerate = 2131296270;
    public static final int accessSwitch = 2131296271;
    public static final int accessibility_action_clickable_span = 2131296272;
    /**
     * The numbered actions follow string order, not numeric order: after
     * accessibility_custom_action_1 come _10 through _19, and only then _2. A value therefore
     * cannot be computed from action_0 plus an index: action_0 is 2131296273, but action_2 is
     * 2131296285, twelve higher rather than two.
     */
    public static final int accessibility_custom_action_0 = 2131296273;
    public static final int accessibility_custom_action_1 = 2131296274;
    public static final int accessibility_custom_action_10 = 2131296275;
    public static final int accessibility_custom_action_11 = 2131296276;
    public static final int accessibility_custom_action_12 = 2131296277;
    public static final int accessibility_custom_action_13 = 2131296278;
    public static final int accessibility_custom_action_14 = 2131296279;
    public static final int accessibility_custom_action_15 = 2131296280;
    public static final int accessibility_custom_action_16 = 2131296281;
    public static final int accessibility_custom_action_17 = 2131296282;
    public static final int accessibility_custom_action_18 = 2131296283;
    public static final int accessibility_custom_action_19 = 2131296284;
    /**
     * This field sits after _19 and before _20 because names are compared one character at a time.
     * Looking up action n as accessibility_custom_action_0 + n goes wrong: for n = 2 it gives
     * 2131296275, which is the value of accessibility_custom_action_10.
     */
    public static final int accessibility_custom_action_2 = 2131296285;
    public static final int accessibility_custom_action_20 = 2131296286;
    public static final int accessibility_custom_action_21 = 2131296287;
    public static final int accessibility_custom_action_22 = 2131296288;
    public static final int accessibility_custom_action_23 = 2131296289;
    public static final int accessibility_custom_action_24 = 2131296290;
    public static final int accessibility_custom_action_25 = 2131296291;
    public static final int accessibility_custom_action_26 = 2131296292;
    public static final int accessibility_custom_action_27 = 2131296293;
    public static final int accessibility_custom_action_28 = 2131296294;
    public static final int accessibility_custom_action_29 = 2131296295;
    public static final int accessibility_custom_action_3 = 2131296296;
    public static final int accessibility_custom_action_30 = 2131296297;
    public static final int accessibility_custom_action_31 = 2131296298;
    public static final int accessibility_custom_action_4 = 2131296299;
    public static final int accessibility_custom_action_5 = 2131296300;
    public static final int accessibility_custom_action_6 = 2131296301;
    public static final int accessibility_custom_action_7 = 2131296302;
    public static final int accessibility_custom_action_8 = 2131296303;
    public static final int accessibility_custom_action_9 = 2131296304;
    /**
     * An underscore (code 95) sorts after uppercase letters and digits but before lowercase
     * letters. So action_bar precedes all the longer action_bar_* names, and all of those precede
     * action_container.
     */
    public static final int action_bar = 2131296305;
    public static final int action_bar_activity_content = 2131296306;
    public static final int action_bar_container = 2131296307;
    public static final int action_bar_root = 2131296308;
    public static final int action_bar_spinner = 2131296309;
    public static final int action_bar_subtitle = 2131296310;
    public static final int action_bar_title = 2131296311;
    public static final int action_container = 2131296312;
    public static final int action_context_bar = 2131296313;
    public static final int action_divider = 2131296314;
    public static final int action_image = 2131296315;
    public static final int action_menu_divider = 2131296316;
    public static final int action_menu_presenter = 2131296317;
    public static final int action_mode_bar = 2131296318;
    public static final int action_mode_bar_stub = 2131296319;
    public static final int action_mode_close_button = 2131296320;
    public static final int action_text = 2131296321;
    public static final int actions = 2131296322;
    public static final int activity_chooser_view_content = 2131296323;
    public static final int add = 2131296324;
    /**
     * This is the first blank final: it gets no value here and is set to 2131296325 in the static
     * block. That value fills the gap between add (2131296324) and adjust_height (2131296326).
     * Because it is not a compile-time constant, other classes read it at run time, and it cannot
     * be a switch case label, whereas add can.
     */
    public static final int addToBlacklistButton;
    public static final int adjust_height = 2131296326;
    public static final int adjust_width = 2131296327;
    public static final int alertTitle = 2131296328;
    public static final int aligned = 2131296329;
    public static final int all = 2131296330;
    public static final int always = 2131296331;
    public static final int animateToEnd = 2131296332;
    public static final int animateToStart = 2131296333;
    /**
     * appBarLayout, appIcon, appName, appPackageName and applyToLogButton are blank finals
     * assigned in the static block. appIcon2 and appName2 between them are ordinary constants.
     * Each base name and its "2" variant differ by one, for example appIcon 2131296335 and
     * appIcon2 2131296336, so confusing the two names yields the neighbouring identifier rather
     * than an error.
     */
    public static final int appBarLayout;
    public static final int appIcon;
    public static final int appIcon2 = 2131296336;
    public static final int appName;
    public static final int appName2 = 2131296338;
    public static final int appPackageName;
    public static final int applyToLogButton;
    public static final int asConfigured = 2131296341;
    public static final int async = 2131296342;
    public static final int authenticationCover;
    public static final int auto = 2131296344;
    public static final int autoComplete = 2131296345;
    public static final int autoCompleteToEnd = 2131296346;
    public static final int autoCompleteToStart = 2131296347;
    /**
     * Each single-digit series is contiguous, so adding one moves to the next number:
     * backupAnswer1 is 2131296348 and backupAnswer4 is 2131296351. All answers sort before all
     * questions, so backupQuestion1 (2131296352) equals backupAnswer1 + 4, not backupAnswer1 + 1.
     */
    public static final int backupAnswer1 = 2131296348;
    public static final int backupAnswer2 = 2131296349;
    public static final int backupAnswer3 = 2131296350;
    public static final int backupAnswer4 = 2131296351;
    public static final int backupQuestion1 = 2131296352;
    public static final int backupQuestion2 = 2131296353;
    public static final int backupQuestion3 = 2131296354;
    public static final int backupQuestion4 = 2131296355;
    /**
     * backupSize and backupTime are blank finals between backupQuestion4 and backupUnitSpinner.
     * The static block assigns them 2131296356 and 2131296357, which keeps the run free of gaps.
     */
    public static final int backupSize;
    public static final int backupTime;
    public static final int backupUnitSpinner = 2131296358;
    public static final int backupValueEditText = 2131296359;
    public static final int barrier = 2131296360;
    public static final int baseline = 2131296361;
    public static final int beginning = 2131296362;
    public static final int bigPicture;
    public static final int blocking = 2131296364;
    public static final int bottom = 2131296365;
    public static final int bottomBarrier = 2131296366;
    public static final int bounce = 2131296367;
    public static final int buttonLayout = 2131296368;
    public static final int buttonPanel = 2131296369;
    public static final int cancel_button = 2131296370;
    /**
     * category and categoryChipGroup are consecutive blank finals (2131296371 and 2131296372),
     * while categoryHeader right after them is a constant. A switch on these identifiers can use
     * categoryHeader as a case label, but it cannot use the other two, which need if comparisons.
     */
    public static final int category;
    public static final int categoryChipGroup;
    public static final int categoryHeader = 2131296373;
    public static final int center = 2131296374;
    public static final int center_horizontal = 2131296375;
    public static final int center_vertical = 2131296376;
    public static final int chain = 2131296377;
    public static final int chains = 2131296378;
    public static final int checkbox = 2131296379;
    public static final int checked = 2131296380;
    public static final int checkmark;
    public static final int childContainer = 2131296382;
    public static final int chip = 2131296383;
    public static final int chip_group = 2131296384;
    public static final int chronometer = 2131296385;
    /**
     * clearButton (2131296386) comes before clear_text (2131296387) because 'B' sorts before '_'.
     * Despite their similar names, they are separate values and are not interchangeable.
     */
    public static final int clearButton;
    public static final int clear_text = 2131296387;
    public static final int clip_horizontal = 2131296388;
    public static final int clip_vertical = 2131296389;
    public static final int closeButton;
    public static final int collapseActionView = 2131296391;
    public static final int confirm_button = 2131296392;
    public static final int container = 2131296393;
    public static final int content = 2131296394;
    public static final int contentPanel = 2131296395;
    public static final int coordinator = 2131296396;
    public static final int coordinatorLayout = 2131296397;
    public static final int cos = 2131296398;
    public static final int custom = 2131296399;
    public static final int customDateChip;
    public static final int customPanel = 2131296401;
    public static final int cut = 2131296402;
    public static final int cvEventCalendarView = 2131296403;
    public static final int dark = 2131296404;
    public static final int darkModeCheckbox = 2131296405;
    public static final int dateChipGroup;
    public static final int dateHeader = 2131296407;
    public static final int date_picker_actions = 2131296408;
    public static final int dayOfMonthText = 2131296409;
    public static final int decelerate = 2131296410;
    public static final int decelerateAndComplete = 2131296411;
    public static final int decor_content_parent = 2131296412;
    public static final int default_activity_button = 2131296413;
    public static final int delete = 2131296414;
    public static final int deleteButton;
    public static final int deltaRelative = 2131296416;
    public static final int design_bottom_sheet = 2131296417;
    public static final int design_menu_item_action_area = 2131296418;
    public static final int design_menu_item_action_area_stub = 2131296419;
    public static final int design_menu_item_text = 2131296420;
    public static final int design_navigation_view = 2131296421;
    public static final int dialog_button = 2131296422;
    public static final int dimensions = 2131296423;
    public static final int direct = 2131296424;
    public static final int disableHome = 2131296425;
    public static final int donate = 2131296426;
    public static final int dots;
    public static final int dragDown = 2131296428;
    public static final int dragLeft = 2131296429;
    public static final int dragRight = 2131296430;
    public static final int dragUp = 2131296431;
    public static final int drawerLayout;
    public static final int dropdown_menu = 2131296433;
    public static final int easeIn = 2131296434;
    public static final int easeInOut = 2131296435;
    public static final int easeOut = 2131296436;
    public static final int edit_query = 2131296437;
    /**
     * emptyText and emptyView are consecutive blank finals, 2131296438 and 2131296439, lying
     * between edit_query and enableAccessButton.
     */
    public static final int emptyText;
    public static final int emptyView;
    public static final int enableAccessButton = 2131296440;
    public static final int end = 2131296441;
    public static final int enterAlways = 2131296442;
    public static final int enterAlwaysCollapsed = 2131296443;
    public static final int every = 2131296444;
    public static final int exitUntilCollapsed = 2131296445;
    public static final int expand_activities_button = 2131296446;
    public static final int expanded_menu = 2131296447;
    public static final int fade = 2131296448;
    public static final int fill = 2131296449;
    public static final int fill_horizontal = 2131296450;
    public static final int fill_vertical = 2131296451;
    public static final int filled = 2131296452;
    public static final int filter = 2131296453;
    public static final int filter_chip = 2131296454;
    public static final int filtersLayout;
    public static final int fingerprint_description = 2131296456;
    public static final int fingerprint_error = 2131296457;
    public static final int fingerprint_icon = 2131296458;
    public static final int fingerprint_subtitle = 2131296459;
    public static final int fitToContents = 2131296460;
    public static final int fixed = 2131296461;
    public static final int flip = 2131296462;
    public static final int forever = 2131296463;
    public static final int fragment_container_view_tag = 2131296464;
    public static final int ghost_view = 2131296465;
    public static final int ghost_view_holder = 2131296466;
    public static final int gone = 2131296467;
    public static final int graph = 2131296468;
    public static final int graph_wrap = 2131296469;
    public static final int group_divider = 2131296470;
    public static final int groups = 2131296471;
    public static final int hideable = 2131296472;
    public static final int home = 2131296473;
    public static final int homeAsUp = 2131296474;
    public static final int honorRequest = 2131296475;
    /**
     * icon, icon2 and icon_frame hold consecutive values from 2131296476 to 2131296478. A digit
     * sorts before an underscore, so icon2 lands between icon and icon_frame.
     */
    public static final int icon = 2131296476;
    public static final int icon2 = 2131296477;
    public static final int icon_frame = 2131296478;
    public static final int icon_group = 2131296479;
    public static final int icon_only = 2131296480;
    public static final int ifRoom = 2131296481;
    public static final int ignore = 2131296482;
    public static final int ignoreApp = 2131296483;
    public static final int ignoreRequest = 2131296484;
    public static final int image = 2131296485;
    public static final int imgVNavLeft = 2131296486;
    public static final int imgVNavRight = 2131296487;
    public static final int info = 2131296488;
    public static final int invisible = 2131296489;
    public static final int italic = 2131296490;
    public static final int item_touch_helper_previous_elevation = 2131296491;
    public static final int jumpToEnd = 2131296492;
    public static final int jumpToStart = 2131296493;
    public static final int labeled = 2131296494;
    public static final int largeIcon;
    public static final int largeLabel = 2131296496;
    public static final int lastTimestamp;
    public static final int lastTimestamp2 = 2131296498;
    public static final int layout = 2131296499;
    public static final int left = 2131296500;
    public static final int light = 2131296501;
    public static final int line1 = 2131296502;
    public static final int line3 = 2131296503;
    public static final int linear = 2131296504;
    public static final int listMode = 2131296505;
    public static final int listParent;
    public static final int list_item = 2131296507;
    public static final int llDaysContainer = 2131296508;
    public static final int llTitleWeekContainer = 2131296509;
    public static final int logo = 2131296510;
    public static final int masked = 2131296511;
    public static final int message = 2131296512;
    /**
     * messages is a blank final that lies between the constants message (2131296512) and middle
     * (2131296514), and it is assigned the value between them.
     */
    public static final int messages;
    public static final int middle = 2131296514;
    public static final int mini = 2131296515;
    public static final int month_grid = 2131296516;
    public static final int month_navigation_bar = 2131296517;
    public static final int month_navigation_fragment_toggle = 2131296518;
    public static final int month_navigation_next = 2131296519;
    public static final int month_navigation_previous = 2131296520;
    public static final int month_title = 2131296521;
    public static final int motion_base = 2131296522;
    public static final int mtrl_calendar_day_selector_frame = 2131296523;
    public static final int mtrl_calendar_days_of_week = 2131296524;
    public static final int mtrl_calendar_frame = 2131296525;
    public static final int mtrl_calendar_main_pane = 2131296526;
    public static final int mtrl_calendar_months = 2131296527;
    public static final int mtrl_calendar_selection_frame = 2131296528;
    public static final int mtrl_calendar_text_input_frame = 2131296529;
    public static final int mtrl_calendar_year_selector_frame = 2131296530;
    public static final int mtrl_card_checked_layer_id = 2131296531;
    public static final int mtrl_child_content_container = 2131296532;
    public static final int mtrl_internal_children_alpha_tag = 2131296533;
    public static final int mtrl_picker_fullscreen = 2131296534;
    public static final int mtrl_picker_header = 2131296535;
    public static final int mtrl_picker_header_selection_text = 2131296536;
    public static final int mtrl_picker_header_title_and_selection = 2131296537;
    public static final int mtrl_picker_header_toggle = 2131296538;
    public static final int mtrl_picker_text_input_date = 2131296539;
    public static final int mtrl_picker_text_input_range_end = 2131296540;
    public static final int mtrl_picker_text_input_range_start = 2131296541;
    public static final int mtrl_picker_title_text = 2131296542;
    public static final int multiply = 2131296543;
    public static final int name = 2131296544;
    public static final int name2 = 2131296545;
    public static final int navigation_header_container = 2131296546;
    public static final int never = 2131296547;
    public static final int nextButton;
    public static final int noScroll = 2131296549;
    public static final int none = 2131296550;
    public static final int normal = 2131296551;
    public static final int notif1 = 2131296552;
    public static final int notif2 = 2131296553;
    public static final int notifLogAnswer1 = 2131296554;
    public static final int notifLogAnswer2 = 2131296555;
    public static final int notifLogQuestion1 = 2131296556;
    public static final int notifLogQuestion2 = 2131296557;
    /**
     * notificationCount is set to 2131296558 in the static block, while notificationCount2 and
     * notificationId after it are constants. Java inlines only the constants into the classes that
     * read them. Changing notificationCount2 therefore needs every reader recompiled, whereas a
     * new notificationCount value takes effect in every reader once this class is reloaded.
     */
    public static final int notificationCount;
    public static final int notificationCount2 = 2131296559;
    public static final int notificationId = 2131296560;
    public static final int notification_background = 2131296561;
    public static final int notification_main_column = 2131296562;
    public static final int notification_main_column_container = 2131296563;
    public static final int numberPicker = 2131296564;
    public static final int off = 2131296565;
    public static final int okButton;
    public static final int on = 2131296567;
    public static final int openInAppButton;
    public static final int options = 2131296569;
    public static final int outline = 2131296570;
    public static final int packed = 2131296571;
    public static final int parallax = 2131296572;
    public static final int parent = 2131296573;
    public static final int parentPanel = 2131296574;
    public static final int parentRelative = 2131296575;
    public static final int parent_matrix = 2131296576;
    public static final int password_toggle = 2131296577;
    public static final int pastWeekChip = 2131296578;
    public static final int path = 2131296579;
    public static final int pathRelative = 2131296580;
    public static final int peekHeight = 2131296581;
    public static final int percent = 2131296582;
    public static final int pin = 2131296583;
    public static final int position = 2131296584;
    public static final int postLayout = 2131296585;
    public static final int progressBar;
    public static final int progress_circular = 2131296587;
    public static final int progress_horizontal = 2131296588;
    public static final int radio = 2131296589;
    public static final int ratio = 2131296590;
    public static final int rectangles = 2131296591;
    /**
     * recyclerView (2131296592) comes just before recycler_view (2131296593) because 'V' (86)
     * sorts before '_' (95). The two names look alike but hold different values.
     */
    public static final int recyclerView;
    public static final int recycler_view = 2131296593;
    public static final int removeIcon;
    public static final int reverseSawtooth = 2131296595;
    public static final int right = 2131296596;
    public static final int right_icon = 2131296597;
    public static final int right_side = 2131296598;
    /**
     * The six day containers are contiguous, from 2131296599 to 2131296604 in numeric order.
     * rlDayContainer1 + (n - 1) gives container n only for n from 1 to 6; n = 7 reaches
     * rlHeaderCalendar instead.
     */
    public static final int rlDayContainer1 = 2131296599;
    public static final int rlDayContainer2 = 2131296600;
    public static final int rlDayContainer3 = 2131296601;
    public static final int rlDayContainer4 = 2131296602;
    public static final int rlDayContainer5 = 2131296603;
    public static final int rlDayContainer6 = 2131296604;
    public static final int rlHeaderCalendar = 2131296605;
    public static final int rlTimePickerContainer = 2131296606;
    public static final int rounded = 2131296607;
    public static final int save_non_transition_alpha = 2131296608;
    public static final int save_overlay_view = 2131296609;
    public static final int sawtooth = 2131296610;
    public static final int scale = 2131296611;
    public static final int screen = 2131296612;
    public static final int scroll = 2131296613;
    public static final int scrollIndicatorDown = 2131296614;
    public static final int scrollIndicatorUp = 2131296615;
    /**
     * scrollView is a blank final between scrollIndicatorUp and scrollable; its static-block
     * value, 2131296616, is the one between theirs.
     */
    public static final int scrollView;
    public static final int scrollable = 2131296617;
    public static final int search = 2131296618;
    public static final int searchEditText;
    public static final int search_badge = 2131296620;
    public static final int search_bar = 2131296621;
    public static final int search_button = 2131296622;
    public static final int search_close_btn = 2131296623;
    public static final int search_edit_frame = 2131296624;
    public static final int search_go_btn = 2131296625;
    public static final int search_mag_icon = 2131296626;
    public static final int search_plate = 2131296627;
    public static final int search_src_text = 2131296628;
    public static final int search_voice_btn = 2131296629;
    public static final int seekbar = 2131296630;
    public static final int seekbar_value = 2131296631;
    public static final int selectAll = 2131296632;
    public static final int select_dialog_listview = 2131296633;
    public static final int selected = 2131296634;
    public static final int settings = 2131296635;
    public static final int share = 2131296636;
    public static final int shareButton;
    public static final int shortcut = 2131296638;
    public static final int showCustom = 2131296639;
    public static final int showHome = 2131296640;
    public static final int showSnoozed = 2131296641;
    public static final int showTitle = 2131296642;
    public static final int sin = 2131296643;
    public static final int skipCollapsed = 2131296644;
    public static final int slide = 2131296645;
    public static final int smallLabel = 2131296646;
    public static final int snackbar_action = 2131296647;
    public static final int snackbar_text = 2131296648;
    public static final int snap = 2131296649;
    public static final int snapMargins = 2131296650;
    /**
     * snoozeIconLayout sorts between the answers and the questions because 'I' falls between 'A'
     * and 'Q'. So questions and answers are not adjacent pairs: snoozeQuestion1 (2131296654) is
     * snoozeAnswer1 + 3.
     */
    public static final int snoozeAnswer1 = 2131296651;
    public static final int snoozeAnswer2 = 2131296652;
    public static final int snoozeIconLayout = 2131296653;
    public static final int snoozeQuestion1 = 2131296654;
    public static final int snoozeQuestion2 = 2131296655;
    public static final int sortAbcChip = 2131296656;
    public static final int sortByHeader = 2131296657;
    /**
     * Among the sort* names, sortChipGroup is the only blank final. It is therefore the only one
     * of them that cannot serve as a case label or be inlined into other classes.
     */
    public static final int sortChipGroup;
    public static final int sortNewestChip = 2131296659;
    public static final int sortOldestChip = 2131296660;
    public static final int sortXyzChip = 2131296661;
    public static final int spacer = 2131296662;
    public static final int spinner = 2131296663;
    public static final int spline = 2131296664;
    public static final int split_action_bar = 2131296665;
    public static final int spread = 2131296666;
    public static final int spread_inside = 2131296667;
    public static final int square = 2131296668;
    public static final int src_atop = 2131296669;
    public static final int src_in = 2131296670;
    public static final int src_over = 2131296671;
    public static final int standard = 2131296672;
    public static final int start = 2131296673;
    public static final int startHorizontal = 2131296674;
    public static final int startVertical = 2131296675;
    public static final int staticLayout = 2131296676;
    public static final int staticPostLayout = 2131296677;
    public static final int stop = 2131296678;
    public static final int stretch = 2131296679;
    public static final int submenuarrow = 2131296680;
    public static final int submit_area = 2131296681;
    /**
     * summary and swipeRefreshLayout are blank finals that take the two values between submit_area
     * (2131296681) and switchWidget (2131296684).
     */
    public static final int summary;
    public static final int swipeRefreshLayout;
    public static final int switchWidget = 2131296684;
    public static final int tabMode = 2131296685;
    public static final int tag_accessibility_actions = 2131296686;
    public static final int tag_accessibility_clickable_spans = 2131296687;
    public static final int tag_accessibility_heading = 2131296688;
    public static final int tag_accessibility_pane_title = 2131296689;
    public static final int tag_screen_reader_focusable = 2131296690;
    public static final int tag_transition_group = 2131296691;
    public static final int tag_unhandled_key_event_manager = 2131296692;
    public static final int tag_unhandled_key_listeners = 2131296693;
    public static final int test_checkbox_android_button_tint = 2131296694;
    public static final int test_checkbox_app_button_tint = 2131296695;
    public static final int text;
    public static final int text2 = 2131296697;
    public static final int textContainer = 2131296698;
    public static final int textEnd = 2131296699;
    public static final int textSpacerNoButtons = 2131296700;
    public static final int textSpacerNoTitle = 2131296701;
    public static final int textStart = 2131296702;
    public static final int text_input_end_icon = 2131296703;
    public static final int text_input_start_icon = 2131296704;
    public static final int textinput_counter = 2131296705;
    public static final int textinput_error = 2131296706;
    public static final int textinput_helper_text = 2131296707;
    public static final int time = 2131296708;
    public static final int timePicker = 2131296709;
    public static final int title;
    public static final int title2 = 2131296711;
    public static final int titleDividerNoCustom = 2131296712;
    public static final int title_template = 2131296713;
    public static final int todayChip = 2131296714;
    public static final int toggle = 2131296715;
    public static final int toolbar;
    public static final int top = 2131296717;
    public static final int topPanel = 2131296718;
    public static final int topView = 2131296719;
    public static final int touch_outside = 2131296720;
    public static final int transitionToEnd = 2131296721;
    public static final int transitionToStart = 2131296722;
    public static final int transition_current_scene = 2131296723;
    public static final int transition_layout_save = 2131296724;
    public static final int transition_position = 2131296725;
    public static final int transition_scene_layoutid_cache = 2131296726;
    public static final int transition_transform = 2131296727;
    public static final int triangle = 2131296728;
    /**
     * The seven weekday fields run from 2131296729 to 2131296735 in day-number order. tvDayOfWeek1
     * + (n - 1) is correct only for n from 1 to 7: n = 8 gives tvHeaderCancel and n = 0 gives
     * triangle.
     */
    public static final int tvDayOfWeek1 = 2131296729;
    public static final int tvDayOfWeek2 = 2131296730;
    public static final int tvDayOfWeek3 = 2131296731;
    public static final int tvDayOfWeek4 = 2131296732;
    public static final int tvDayOfWeek5 = 2131296733;
    public static final int tvDayOfWeek6 = 2131296734;
    public static final int tvDayOfWeek7 = 2131296735;
    public static final int tvHeaderCancel = 2131296736;
    public static final int tvHeaderDone = 2131296737;
    public static final int tvHeaderTitle = 2131296738;
    public static final int tvYearTitle = 2131296739;
    public static final int unchecked = 2131296740;
    public static final int undo = 2131296741;
    /**
     * All six undone answers sort before the questions, so undoneQuestion1 (2131296748) is
     * undoneAnswer1 + 6. Within each series, consecutive numbers differ by one.
     */
    public static final int undoneAnswer1 = 2131296742;
    public static final int undoneAnswer2 = 2131296743;
    public static final int undoneAnswer3 = 2131296744;
    public static final int undoneAnswer4 = 2131296745;
    public static final int undoneAnswer5 = 2131296746;
    public static final int undoneAnswer6 = 2131296747;
    public static final int undoneQuestion1 = 2131296748;
    public static final int undoneQuestion2 = 2131296749;
    public static final int undoneQuestion3 = 2131296750;
    public static final int undoneQuestion4 = 2131296751;
    public static final int undoneQuestion5 = 2131296752;
    public static final int undoneQuestion6 = 2131296753;
    public static final int uniform = 2131296754;
    public static final int unitSpinner = 2131296755;
    public static final int unlabeled = 2131296756;
    public static final int up = 2131296757;
    public static final int useLogo = 2131296758;
    public static final int valueEditText = 2131296759;
    /**
     * viewPager (2131296760) sorts before view_offset_helper (2131296761) because 'P' precedes
     * '_'. It is the last blank final in the list.
     */
    public static final int viewPager;
    public static final int view_offset_helper = 2131296761;
    public static final int visible = 2131296762;
    public static final int visible_removing_fragment_view_tag = 2131296763;
    public static final int vpCalendar = 2131296764;
    public static final int wide = 2131296765;
    public static final int withText = 2131296766;
    public static final int wrap = 2131296767;
    /**
     * This is the last and largest value, 512 above ALT, so the 513 fields hold 513 distinct
     * values. All values are positive and far below Integer.MAX_VALUE (2147483647), so adding
     * small offsets to them cannot overflow.
     */
    public static final int wrap_content = 2131296768;

    static {
        // The block runs once, during class initialization, after the declared initializers. Java
        // requires each blank final to be assigned exactly once here, so a missing or duplicate
        // assignment is a compile error. A read from another class first triggers this
        // initialization, so ordinary callers see the assigned values, not the default 0.
        addToBlacklistButton = 2131296325;
        appBarLayout = 2131296334;
        appIcon = 2131296335;
        appName = 2131296337;
        appPackageName = 2131296339;
        applyToLogButton = 2131296340;
        authenticationCover = 2131296343;
        backupSize = 2131296356;
        backupTime = 2131296357;
        bigPicture = 2131296363;
        category = 2131296371;
        categoryChipGroup = 2131296372;
        checkmark = 2131296381;
        clearButton = 2131296386;
        closeButton = 2131296390;
        customDateChip = 2131296400;
        dateChipGroup = 2131296406;
        deleteButton = 2131296415;
        dots = 2131296427;
        drawerLayout = 2131296432;
        emptyText = 2131296438;
        emptyView = 2131296439;
        filtersLayout = 2131296455;
        largeIcon = 2131296495;
        lastTimestamp = 2131296497;
        listParent = 2131296506;
        messages = 2131296513;
        nextButton = 2131296548;
        notificationCount = 2131296558;
        okButton = 2131296566;
        openInAppButton = 2131296568;
        progressBar = 2131296586;
        // Each value here must equal the run's start plus the field's position in the list to keep
        // the run gap-free. For example, recyclerView is the field at position 336, counting from
        // ALT at position 0, and 2131296256 + 336 = 2131296592.
        recyclerView = 2131296592;
        removeIcon = 2131296594;
        scrollView = 2131296616;
        searchEditText = 2131296619;
        shareButton = 2131296637;
        sortChipGroup = 2131296658;
        summary = 2131296682;
        swipeRefreshLayout = 2131296683;
        // text (2131296696) and title (2131296710) are each one below text2 and title2, the
        // constants declared right after them. Like appIcon and appName, each base name differs
        // from its "2" variant by exactly one.
        text = 2131296696;
        title = 2131296710;
        toolbar = 2131296716;
        // The assignments follow the fields' declaration order, from addToBlacklistButton
        // (2131296325) to viewPager (2131296760). As a result, the values rise strictly down the
        // block.
        viewPager = 2131296760;
    }
}
