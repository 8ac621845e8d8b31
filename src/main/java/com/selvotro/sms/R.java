package com.selvotro.sms;

/**
 * Resource references generated for Android resources.
 */
public final class R {
  private R() {}

  public static final class anim {
    public static int fade_in = 2130771996;
    public static int fade_in_slide_up = 2130771997;
    public static int scale_in = 2130772014;
    public static int slide_in_right = 2130772015;
    public static int slide_out_left = 2130772016;

    private anim() {}
  }

  public static final class color {
    public static int background_primary = 2131034145;
    public static int background_secondary = 2131034146;
    public static int black = 2131034147;
    public static int booksi_navy = 2131034148;
    public static int booksi_purple = 2131034149;
    public static int booksi_purple_dark = 2131034150;
    public static int button_background_tint = 2131034161;
    public static int button_text_color = 2131034164;
    public static int divider = 2131034224;
    public static int error_text = 2131034227;
    public static int ic_launcher_background = 2131034232;
    public static int input_stroke = 2131034233;
    public static int on_accent = 2131034890;
    public static int purple_200 = 2131034899;
    public static int purple_500 = 2131034900;
    public static int purple_700 = 2131034901;
    public static int radio_button_text_color = 2131034902;
    public static int radio_button_tint = 2131034903;
    public static int success_text = 2131034910;
    public static int surface_raised = 2131034911;
    public static int teal_200 = 2131034918;
    public static int teal_700 = 2131034919;
    public static int text_primary = 2131034920;
    public static int text_secondary = 2131034921;
    public static int warning_text = 2131034924;
    public static int white = 2131034925;

    private color() {}
  }

  public static final class drawable {
    public static int auth_input = 2131165303;
    public static int bg_button_outline = 2131165306;
    public static int bg_button_primary = 2131165307;
    public static int bg_button_primary_ripple = 2131165308;
    public static int bg_card = 2131165309;
    public static int bg_device_card = 2131165310;
    public static int bg_dot_active = 2131165311;
    public static int bg_dot_inactive = 2131165312;
    public static int bg_floating_header = 2131165313;
    public static int bg_header_gradient = 2131165314;
    public static int bg_input_field = 2131165315;
    public static int bg_section_header = 2131165316;
    public static int bg_status_dot_green = 2131165317;
    public static int bg_status_dot_red = 2131165318;
    public static int bg_status_offline = 2131165319;
    public static int bg_status_online = 2131165320;
    public static int bg_step_badge = 2131165321;
    public static int bg_step_number = 2131165322;
    public static int bg_step_number_done = 2131165323;
    public static int bg_success_banner = 2131165324;
    public static int bg_warning_banner = 2131165325;
    public static int booksi_sms_logo = 2131165326;
    public static int ic_back = 2131165362;
    public static int ic_baseline_content_copy_24 = 2131165363;
    public static int ic_baseline_edit_24 = 2131165364;
    public static int ic_baseline_info_24 = 2131165365;
    public static int ic_baseline_phone_android_24 = 2131165366;
    public static int ic_baseline_qr_code_24 = 2131165367;
    public static int ic_baseline_sim_card_24 = 2131165368;

    private drawable() {}
  }

  public static final class id {
    public static int addRuleFab = 2131230791;
    public static int allowListRadio = 2131230798;
    public static int apiKeyEditText = 2131230804;
    public static int appInfoCard = 2131230805;
    public static int appVersionCodeTxt = 2131230806;
    public static int appVersionNameTxt = 2131230807;
    public static int authChallenge = 2131230811;
    public static int authContent = 2131230812;
    public static int authEmail = 2131230813;
    public static int authEmailCode = 2131230814;
    public static int authGoogle = 2131230815;
    public static int authHeading = 2131230816;
    public static int authPair = 2131230817;
    public static int authPassword = 2131230818;
    public static int authPrivacy = 2131230819;
    public static int authRecovery = 2131230820;
    public static int authRoot = 2131230821;
    public static int authShowTwoFactor = 2131230822;
    public static int authStatus = 2131230823;
    public static int authSubmit = 2131230824;
    public static int authSubtitle = 2131230825;
    public static int authTwoFactor = 2131230826;
    public static int authVerify = 2131230827;
    public static int backBtn = 2131230832;
    public static int backButton = 2131230833;
    public static int blockListRadio = 2131230839;
    public static int cancelButton = 2131230854;
    public static int caseSensitiveSwitch = 2131230857;
    public static int configureFilterBtn = 2131230877;
    public static int connectCard = 2131230879;
    public static int copyDeviceIdImgBtn = 2131230887;
    public static int dashboardLinkText = 2131230896;
    public static int defaultSimSlotRadioGroup = 2131230901;
    public static int deleteButton = 2131230903;
    public static int deviceBrandAndModelTxt = 2131230911;
    public static int deviceIdEditText = 2131230912;
    public static int deviceIdTxt = 2131230913;
    public static int deviceNameEditText = 2131230914;
    public static int dialogTitle = 2131230915;
    public static int dotsContainer = 2131230924;
    public static int editButton = 2131230939;
    public static int fcmTokenEditText = 2131230953;
    public static int filterEnabledSwitch = 2131230958;
    public static int filterModeRadioGroup = 2131230959;
    public static int filterRulesRecyclerView = 2131230960;
    public static int filterTargetSpinner = 2131230961;
    public static int filterTargetText = 2131230962;
    public static int floatingHeader = 2131230971;
    public static int gatewayStatusDot = 2131230976;
    public static int gatewaySwitch = 2131230977;
    public static int grantPermissionBtn = 2131230981;
    public static int header = 2131230987;
    public static int howToUseCard = 2131230995;
    public static int howToUseContent = 2131230996;
    public static int howToUseHeader = 2131230997;
    public static int howToUseToggle = 2131230998;
    public static int mainContent = 2131231028;
    public static int matchTypeSpinner = 2131231031;
    public static int matchTypeText = 2131231032;
    public static int nextBtn = 2131231100;
    public static int noSimText = 2131231102;
    public static int onboardingApiKeyInput = 2131231113;
    public static int onboardingApiKeyLayout = 2131231114;
    public static int onboardingDeviceNameInput = 2131231115;
    public static int onboardingDeviceNameLayout = 2131231116;
    public static int onboardingScanQrBtn = 2131231117;
    public static int onboardingSimGroup = 2131231118;
    public static int onboardingViewPager = 2131231119;
    public static int openWebDashboardButton = 2131231120;
    public static int patternEditText = 2131231147;
    public static int patternText = 2131231148;
    public static int permissionAction = 2131231151;
    public static int permissionChecklist = 2131231152;
    public static int permissionCheckmark = 2131231153;
    public static int permissionDescription = 2131231154;
    public static int permissionGrantedContainer = 2131231155;
    public static int permissionStatus = 2131231156;
    public static int permissionTitle = 2131231157;
    public static int privacyPolicyBtn = 2131231162;
    public static int registerDeviceBtn = 2131231168;
    public static int saveButton = 2131231177;
    public static int scanQRButton = 2131231182;
    public static int settingsCard = 2131231202;
    public static int settingsContent = 2131231203;
    public static int settingsHeader = 2131231204;
    public static int settingsToggle = 2131231205;
    public static int setupCard = 2131231206;
    public static int setupCompleteBanner = 2131231207;
    public static int setupStatusBadge = 2131231208;
    public static int setupWarningBanner = 2131231209;
    public static int setupWarningText = 2131231210;
    public static int skipBtn = 2131231218;
    public static int slideIcon = 2131231222;

    private id() {}
  }

  public static final class layout {
    public static int activity_account_auth = 2131427356;
    public static int activity_main = 2131427357;
    public static int activity_onboarding = 2131427358;
    public static int activity_sms_filter = 2131427359;
    public static int dialog_add_filter_rule = 2131427378;
    public static int item_filter_rule = 2131427381;
    public static int item_setup_permission = 2131427382;
    public static int slide_connect = 2131427443;
    public static int slide_permissions = 2131427444;
    public static int slide_sim = 2131427445;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755038;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131755058;
    public static int gcm_defaultSenderId = 2131755088;
    public static int google_api_key = 2131755089;
    public static int google_app_id = 2131755090;
    public static int google_crash_reporting_api_key = 2131755091;
    public static int google_storage_bucket = 2131755092;
    public static int project_id = 2131755210;

    private string() {}
  }

  public static final class style {
    public static int BooksiAuthButton = 2131820831;
    public static int BooksiAuthField = 2131820832;
    public static int BooksiAuthLink = 2131820833;
    public static int BooksiAuthOutline = 2131820834;
    public static int BooksiButton = 2131820835;
    public static int BooksiDialog = 2131820836;
    public static int BooksiDialogShape = 2131820837;
    public static int BooksiInput = 2131820838;
    public static int RadioButtonStyle = 2131820876;
    public static int Theme_SMSGateway = 2131821182;
    public static int Theme_SMSGateway_NoActionBar = 2131821183;

    private style() {}
  }
}
