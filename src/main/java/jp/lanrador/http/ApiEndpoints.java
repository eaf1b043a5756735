/*
 * Builds the full URLs of the server API calls. Each getter joins a base URL, an API version
 * segment and a call name. The base comes from the lanrador.api.url system property when it is
 * set, otherwise from the static environment field.
 */
package jp.lanrador.http;

import jp.lanrador.bleservice.Environment;

// @formatter:off
public class ApiEndpoints {
    /**
     * Public and mutable, so it can be switched at run time; any value other than PRODUCTION or
     * STAGING falls to the default branch of buildUrl.
     */
    public static Environment environment = Environment.PRODUCTION;
    private static int permitKeyHash = 0;

    /**
     * Both branches end the result with a slash so getters append the call name directly; with the
     * property set to "X/", buildUrl("v3") gives "X/v3/", so the property must carry its own
     * trailing slash.
     */
    private static String buildUrl(String apiPath) {
        // The system property "lanrador.api.url", read on each call, replaces the base URL when set.
        String base = System.getProperty("lanrador.api.url");
        if (base != null) {
            return base + apiPath + "/";
        }
        StringBuilder sb = new StringBuilder();
        switch (environment) {
            case PRODUCTION:
                sb.append("https://lanrador.jp/spot/api/");
                break;
            case STAGING:
                sb.append("https://lanrador.jp/stg/spot/api/");
                break;
            default:
                sb.append("https://lanrador.jp/dev/spot/api/");
        }
        sb.append(apiPath).append("/");
        return sb.toString();
    }

    public static String getLanradorListUrl() {
        return buildUrl("v3") + "get_lanrador_list";
    }

    public static String getLanradorByIdUrl() {
        return buildUrl("v3") + "get_lanrador_by_id";
    }

    public static String sendAccessUrl() {
        return buildUrl("v3") + "send_access";
    }

    /**
     * The only call here on the v1 path; every other getter uses v3.
     */
    public static String sendErrorInfosUrl() {
        return buildUrl("v1") + "send_error_infos";
    }

    public static String getCommonDataUrl() {
        return buildUrl("v3") + "get_common_data";
    }

    public static String getCustomIdUrl() {
        return buildUrl("v3") + "get_custom_id";
    }

    public static String setAdvertisingIdUrl() {
        return buildUrl("v3") + "set_advertising_id";
    }

    public static int getPermitKeyHash() {
        // Computed lazily and kept in the static field; zero means not yet computed.
        if (permitKeyHash == 0) {
            permitKeyHash = "tgc_sdk_permit_key".hashCode();
        }
        return permitKeyHash;
    }
}
// @formatter:on
