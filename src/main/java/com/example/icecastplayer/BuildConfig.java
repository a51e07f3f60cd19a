package com.example.icecastplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.icecastplayer";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "3.15";
  public static final int VERSION_CODE = 15;
  public static final String UPDATE_CONFIG_URL = "https://radio-backend.example/radioapp/update.json";
  public static final String ADMIN_API_URL = "https://radio-backend.example/radioapp/radio_api/admin.php";
  public static final String AD_CLICK_API_URL = "https://radio-backend.example/radioapp/radio_api/ad_click.php";
  public static final String ADS_API_URL = "https://radio-backend.example/radioapp/radio_api/ads.php";
  public static final String STATION_SYNC_API_URL = "https://radio-backend.example/radioapp/radio_api/stations.php";
}
