package com.talvofen.speedcam.nework;

/**
 * Addresses of the app server and of the file server that holds the country POI files.
 * They come from the system properties {@code speedcam.app.server} and {@code speedcam.file.server}
 * (a base URL each, such as http://localhost:8080); without them the placeholder host app.example is named.
 */
public interface ServerConfig {

    String APP_SERVER = System.getProperty("speedcam.app.server", "https://app.example");
    String FILE_DATA_SERVER_PRIMARY = System.getProperty("speedcam.file.server", "https://files.app.example");

    String[] APP_SERVER_URLS = {APP_SERVER};
    String[] FILE_DATA_SERVER_URLS = {FILE_DATA_SERVER_PRIMARY};

    ServerMode BUILD_MODE = APP_SERVER.equals("https://app.example") ? ServerMode.PROD : ServerMode.DEV;

    enum ServerMode {
        PROD, DEV;

        public final String primaryUrl = APP_SERVER;
    }

    enum Endpoint {
        ACTION_SIGN_IN("/api/sign_in"),
        ACTION_LEADERBOARD("/api/leaderboard"),
        ACTION_GET_SECURE_TOKEN("/api/secure_token"),
        ACTION_GET_ADS_PERMITION("/api/ads_permit"),
        ACTION_ACTIVATE_PROMO("/api/promo"),
        ACTION_ADD_POI("/api/poi/add"),
        ACTION_DELETE_POI("/api/poi/delete"),
        ACTION_EDIT_POI("/api/poi/edit"),
        ACTION_RATING_POI("/api/poi/rate"),
        ACTION_ADD_ONLINE_POI("/api/online_poi/add"),
        ACTION_RATE_ONLINE_POI("/api/online_poi/rate"),
        ACTION_GET_ONLINE_POIS_AROUND("/api/online_poi/around"),
        ACTION_DEVICE_INFO("/api/device_info"),
        ACTION_GET_COUNTRIES_V51("/api/countries");

        private final String endPoint;

        Endpoint(String endPoint) {
            this.endPoint = endPoint;
        }

        public String getEndPoint() {
            return endPoint;
        }
    }
}
