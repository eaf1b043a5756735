package jp.lanrador.bleservice;

/**
 * Keys of the data that can be included in {@link LanraDor#getDetails()}.
 */
public class LanraDorDetail {
    /**
     * Latitude
     */
    public static final String KEY_LATITUDE = "latitude";
    /**
     * longitude
     */
    public static final String KEY_LONGTITUDE = "longitude";
    /**
     * 階層
     */
    public static final String KEY_FLOOR = "floor_lv";
    /**
     * 場所名
     */
    public static final String KEY_PLACE_NAME = "place_nm";
    /**
     * SPOTが設置された都道府県
     */
    public static final String KEY_STATE = "state";
    /**
     * 市区町村名
     */
    public static final String KEY_CITY = "city";
    /**
     * 住所
     */
    public static final String KEY_ADDRESS1 = "address1";
    /**
     * ビル名・マンション名等
     */
    public static final String KEY_ADDRESS2 = "address2";
    /**
     * シリアル識別子
     */
    public static final String KEY_SERIAL_IDENTIFIER = "serial_id";
    /**
     * SPOTに紐づくトリガーURL
     */
    public static final String KEY_SPOT_URL = "spot_url";
    /**
     * スポットグループ識別子
     */
    public static final String KEY_SPOT_GROUP_IDENTIFIER = "spot_group_id";
    /**
     * スポットグループ名
     */
    public static final String KEY_SPOT_GROUP_NAME = "spot_group_nm";
}
