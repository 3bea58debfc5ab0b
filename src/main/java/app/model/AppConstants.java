/*
 * Shared constants: a mile-to-kilometre factor, service tokens, advertising test device ids and
 * request header names; interface fields are implicitly public static final.
 */
package app.model;

import java.util.Arrays;
import java.util.List;

public interface AppConstants {
    /**
     * Multiply mph by this to get km/h: 60 mph gives about 96.56.
     */
    float MPH_KMH_RATIO = 1.609344f;
    String INSTABUG_TOKEN = "YOUR_INSTABUG_TOKEN";
    String ADS_TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";
    List<String> ADS_TEST_DEVICE_IDS = Arrays.asList(ADS_TEST_DEVICE_ID);

    String HEADER_PARAM_USER_TOKEN = "user_token";
    String HEADER_PARAM_USER_ID = "user_id";
    String HEADER_PARAM_DEVICEID = "deviceid";
    String HEADER_PARAM_SECURE_KEY = "secure_key";
    String HEADER_PARAM_USER_AGENT = "user_agent";

    String USER_AGENT = "Android";
}
