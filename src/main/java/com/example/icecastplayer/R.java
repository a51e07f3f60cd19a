package com.example.icecastplayer;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;

    public static int network_security_config = 0x7f140001;
  }

  public static final class id {
    private id() {}

    public static int addStationButton = 0x7f0a0049;

    public static int adminButton = 0x7f0a004a;

    public static int adminContainer = 0x7f0a004b;

    public static int adminNextPageButton = 0x7f0a004c;

    public static int adminPaginationText = 0x7f0a004d;

    public static int adminPreviousPageButton = 0x7f0a004e;

    public static int adminStationList = 0x7f0a004f;

    public static int appSubtitle = 0x7f0a0059;

    public static int appTitle = 0x7f0a005a;

    public static int audioOutputButton = 0x7f0a005e;

    public static int audioOutputRow = 0x7f0a005f;

    public static int audioOutputStatusText = 0x7f0a0060;

    public static int cardRoot = 0x7f0a0077;

    public static int changePasswordButton = 0x7f0a0081;

    public static int closeLoginButton = 0x7f0a008a;

    public static int deleteStationButton = 0x7f0a00a2;

    public static int editStationButton = 0x7f0a00c0;

    public static int emptyStationsText = 0x7f0a00c5;

    public static int exitButton = 0x7f0a00cc;

    public static int groupText = 0x7f0a011e;

    public static int headerCard = 0x7f0a0122;

    public static int headerLogo = 0x7f0a0123;

    public static int helperText = 0x7f0a0125;

    public static int loadingIndicator = 0x7f0a0148;

    public static int loginButton = 0x7f0a0149;

    public static int loginContainer = 0x7f0a014a;

    public static int logoutButton = 0x7f0a014b;

    public static int nextStationPageButton = 0x7f0a0194;

    public static int noSearchResultsText = 0x7f0a0196;

    public static int nowPlayingCard = 0x7f0a019e;

    public static int nowPlayingGroup = 0x7f0a019f;

    public static int nowPlayingLabel = 0x7f0a01a0;

    public static int nowPlayingTitle = 0x7f0a01a1;

    public static int passwordInput = 0x7f0a01bd;

    public static int passwordLayout = 0x7f0a01be;

    public static int permissionInfoCard = 0x7f0a01c4;

    public static int permissionStatusText = 0x7f0a01c5;

    public static int playerControls = 0x7f0a01c7;

    public static int previousStationPageButton = 0x7f0a01cc;

    public static int refreshButton = 0x7f0a01d2;

    public static int resetStationsButton = 0x7f0a01d4;

    public static int stationListenerCountText = 0x7f0a0215;

    public static int stationNameText = 0x7f0a0216;

    public static int stationPaginationText = 0x7f0a0217;

    public static int stationSearchInput = 0x7f0a0218;

    public static int stationSearchLayout = 0x7f0a0219;

    public static int stationStatusSwitch = 0x7f0a021a;

    public static int stationStatusText = 0x7f0a021b;

    public static int stationSyncStatusText = 0x7f0a021c;

    public static int stationUrlText = 0x7f0a021d;

    public static int stationsLabel = 0x7f0a021e;

    public static int statusText = 0x7f0a021f;

    public static int streamList = 0x7f0a0222;

    public static int streamStatusBadgeText = 0x7f0a0223;

    public static int syncStationsButton = 0x7f0a0229;

    public static int titleText = 0x7f0a024c;

    public static int usernameInput = 0x7f0a0262;

    public static int usernameLayout = 0x7f0a0263;
  }

  public static final class string {
    private string() {}

    public static int add_station = 0x7f11001b;

    public static int admin_api_not_configured = 0x7f11001c;

    public static int admin_authenticator_code = 0x7f11001d;

    public static int admin_authenticator_help = 0x7f11001e;

    public static int admin_authenticator_invalid_format = 0x7f11001f;

    public static int admin_change_password = 0x7f110020;

    public static int admin_confirm_password = 0x7f110021;

    public static int admin_listener_count_disabled = 0x7f110022;

    public static int admin_listener_count_loading = 0x7f110023;

    public static int admin_listener_count_unavailable = 0x7f110024;

    public static int admin_login_failed = 0x7f110025;

    public static int admin_login_required = 0x7f110026;

    public static int admin_login_title = 0x7f110027;

    public static int admin_menu = 0x7f110028;

    public static int admin_new_password = 0x7f110029;

    public static int admin_password = 0x7f11002a;

    public static int admin_password_changed = 0x7f11002b;

    public static int admin_password_mismatch = 0x7f11002c;

    public static int admin_password_too_short = 0x7f11002d;

    public static int admin_remote_login_note = 0x7f11002e;

    public static int admin_session_expired = 0x7f11002f;

    public static int admin_subtitle = 0x7f110030;

    public static int admin_title = 0x7f110031;

    public static int admin_username = 0x7f110032;

    public static int allow_now = 0x7f110033;

    public static int app_name = 0x7f110035;

    public static int app_settings_opened = 0x7f110036;

    public static int app_subtitle = 0x7f110037;

    public static int audio_output_auto_detected = 0x7f110039;

    public static int audio_output_auto_option = 0x7f11003a;

    public static int audio_output_auto_phone = 0x7f11003b;

    public static int audio_output_bluetooth_headset = 0x7f11003c;

    public static int audio_output_bluetooth_speaker = 0x7f11003d;

    public static int audio_output_button = 0x7f11003e;

    public static int audio_output_hdmi = 0x7f11003f;

    public static int audio_output_manual_selected = 0x7f110040;

    public static int audio_output_manual_unavailable = 0x7f110041;

    public static int audio_output_no_devices = 0x7f110042;

    public static int audio_output_phone_speaker = 0x7f110043;

    public static int audio_output_saved = 0x7f110044;

    public static int audio_output_select_title = 0x7f110045;

    public static int audio_output_unknown = 0x7f110046;

    public static int audio_output_usb_audio = 0x7f110047;

    public static int audio_output_usb_headset = 0x7f110048;

    public static int audio_output_wired_headphones = 0x7f110049;

    public static int audio_output_wired_headset = 0x7f11004a;

    public static int back = 0x7f11004b;

    public static int background_data_data_saver = 0x7f11004c;

    public static int background_data_prompt_message = 0x7f11004d;

    public static int background_data_prompt_title = 0x7f11004e;

    public static int background_data_settings_opened = 0x7f11004f;

    public static int background_data_unknown = 0x7f110050;

    public static int background_data_unrestricted = 0x7f110051;

    public static int battery_already_unrestricted = 0x7f110052;

    public static int battery_prompt_message = 0x7f110053;

    public static int battery_prompt_title = 0x7f110054;

    public static int battery_request_opened = 0x7f110055;

    public static int battery_unrestricted_off = 0x7f110056;

    public static int battery_unrestricted_on = 0x7f110057;

    public static int cancel = 0x7f110065;

    public static int delete = 0x7f11006b;

    public static int delete_station_message = 0x7f11006c;

    public static int delete_station_title = 0x7f11006d;

    public static int downloading_update_message = 0x7f11006e;

    public static int downloading_update_title = 0x7f11006f;

    public static int edit = 0x7f110070;

    public static int edit_station = 0x7f110071;

    public static int exit = 0x7f110085;

    public static int failed_connect = 0x7f1100bd;

    public static int failed_load = 0x7f1100be;

    public static int group_placeholder = 0x7f1100bf;

    public static int install_permission_message = 0x7f1100c2;

    public static int install_permission_opened = 0x7f1100c3;

    public static int install_permission_title = 0x7f1100c4;

    public static int installer_failed_open = 0x7f1100c5;

    public static int installer_opened = 0x7f1100c6;

    public static int latest_version = 0x7f1100c8;

    public static int loaded_count = 0x7f1100c9;

    public static int loading_streams = 0x7f1100ca;

    public static int login = 0x7f1100cb;

    public static int logout = 0x7f1100cc;

    public static int network_permission_ready = 0x7f110137;

    public static int next_page = 0x7f110138;

    public static int no_admin_stations = 0x7f110139;

    public static int no_streams = 0x7f11013a;

    public static int not_now = 0x7f11013b;

    public static int nothing_selected = 0x7f11013c;

    public static int now_playing_label = 0x7f11013d;

    public static int open_settings = 0x7f11013e;

    public static int pagination_empty = 0x7f11013f;

    public static int pagination_status = 0x7f110140;

    public static int permission_popup_notice = 0x7f110146;

    public static int permission_status_loading = 0x7f110147;

    public static int permission_summary_title = 0x7f110148;

    public static int previous_page = 0x7f110149;

    public static int ready_suffix = 0x7f11014a;

    public static int refresh = 0x7f11014b;

    public static int reloaded_suffix = 0x7f11014c;

    public static int reset = 0x7f11014d;

    public static int reset_default_stations = 0x7f11014e;

    public static int reset_stations_message = 0x7f11014f;

    public static int reset_stations_title = 0x7f110150;

    public static int retry = 0x7f110151;

    public static int save = 0x7f110152;

    public static int search_radio_helper = 0x7f110154;

    public static int search_radio_hint = 0x7f110155;

    public static int search_radio_no_results = 0x7f110156;

    public static int settings_not_available = 0x7f11015a;

    public static int station_deleted = 0x7f11015d;

    public static int station_disabled = 0x7f11015e;

    public static int station_enabled = 0x7f11015f;

    public static int station_enabled_switch = 0x7f110160;

    public static int station_manager = 0x7f110161;

    public static int station_manager_help = 0x7f110162;

    public static int station_name_hint = 0x7f110163;

    public static int station_name_required = 0x7f110164;

    public static int station_saved = 0x7f110165;

    public static int station_status_disabled = 0x7f110166;

    public static int station_status_online = 0x7f110167;

    public static int station_sync_auth_required = 0x7f110168;

    public static int station_sync_failed = 0x7f110169;

    public static int station_sync_not_configured = 0x7f11016a;

    public static int station_sync_ready = 0x7f11016b;

    public static int station_sync_remote_updated = 0x7f11016c;

    public static int station_sync_saved_local_only = 0x7f11016d;

    public static int station_sync_saving = 0x7f11016e;

    public static int station_sync_success = 0x7f11016f;

    public static int station_type_m3u = 0x7f110170;

    public static int station_url_helper = 0x7f110171;

    public static int station_url_hint = 0x7f110172;

    public static int station_url_required = 0x7f110173;

    public static int stations_label = 0x7f110174;

    public static int stations_reset = 0x7f110175;

    public static int status_buffering = 0x7f110177;

    public static int status_playing = 0x7f110178;

    public static int status_ready_playing = 0x7f110179;

    public static int stream_offline_helper = 0x7f11017a;

    public static int stream_status_checking = 0x7f11017b;

    public static int stream_status_offline = 0x7f11017c;

    public static int stream_status_online = 0x7f11017d;

    public static int sync_to_database = 0x7f11017e;

    public static int tap_to_pause_or_switch = 0x7f11017f;

    public static int tap_to_play = 0x7f110180;

    public static int update_check_config_note = 0x7f110181;

    public static int update_download_failed_message = 0x7f110182;

    public static int update_download_failed_title = 0x7f110183;

    public static int update_now = 0x7f110184;
  }

  public static final class layout {
    private layout() {}

    public static int activity_admin = 0x7f0d001c;

    public static int activity_main = 0x7f0d001d;

    public static int item_admin_station = 0x7f0d003a;

    public static int item_stream = 0x7f0d003b;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_app_gradient = 0x7f080079;

    public static int bg_hero_card = 0x7f08007a;

    public static int bg_panel = 0x7f08007b;

    public static int bg_station_badge = 0x7f08007c;

    public static int bg_station_card = 0x7f08007d;

    public static int ic_exit = 0x7f0800e5;

    public static int ic_refresh = 0x7f0800ee;

    public static int joyfm_logo = 0x7f0800f1;
  }

  public static final class color {
    private color() {}

    public static int app_background = 0x7f06001d;

    public static int app_on_background = 0x7f06001e;

    public static int app_on_primary = 0x7f06001f;

    public static int app_on_primary_container = 0x7f060020;

    public static int app_on_secondary = 0x7f060021;

    public static int app_on_secondary_container = 0x7f060022;

    public static int app_on_surface = 0x7f060023;

    public static int app_on_surface_variant = 0x7f060024;

    public static int app_primary = 0x7f060025;

    public static int app_primary_container = 0x7f060026;

    public static int app_secondary = 0x7f060027;

    public static int app_secondary_container = 0x7f060028;

    public static int app_surface = 0x7f060029;

    public static int app_surface_variant = 0x7f06002a;

    public static int card_stroke = 0x7f060039;

    public static int hero_on_surface = 0x7f060073;

    public static int hero_subtitle = 0x7f060074;

    public static int ic_launcher_background = 0x7f060077;

    public static int seed = 0x7f060317;
  }

  public static final class plurals {
    private plurals() {}

    public static int admin_listener_count = 0x7f100000;
  }

  public static final class style {
    private style() {}

    public static int Theme_IcecastPlayer = 0x7f12024c;
  }
}
