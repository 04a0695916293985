package com.dalletor.iptv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalletor.iptv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 54;
    public static final String VERSION_NAME = "0.7.23";
      public static final long RELEASE_EPOCH_SECONDS = 1796350000L;
        public static final String UPDATE_URL = "https://vendor.example/app-updates.php";
    public static final String CONTACT_URL = "https://vendor.example/app-contact.php";
    public static final String LICENSE_BASE_URL = "https://vendor.example/wp-json/player/v1";
    public static final String LICENSE_PUBLIC_KEY = "MFkwEwAHYsPSbo0GTPQZTaLZnu9DUTmHMrFDbuDMzYio9VjBw0vk4SZLNI09xqj8NzT5TRZr6U7F3Varv7EjlyK/eaqg+qfbQW7piVxrdWejwzw601iGAwKekJ==";
}
