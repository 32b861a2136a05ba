/*
 * Holds a key string and two integer codes that tell the ad SDKs apart.
 */
package ru.allaro.rlrpg.app.domain;

public class AdvertisementSdk {

    public static final String ADVERTISEMENT_ID_KEY = "advSdkId";

    public static final int ADMOB = 0;
    public static final int APPODEAL = 1;
}
