package api;

import android.os.Build;

import java.net.NetworkInterface;
import java.util.Locale;
import java.util.Map;

/**
 * What the app tells the backend about itself on every request: the session token, the device and
 * application ids and the User-Agent built from the app and device facts (see the header
 * interceptors in ua.lormelor.common.network).
 */
public final class ApiAuth {
    private static String token;
    private static String deviceUuid;
    private static String deviceSign;
    private static String applicationId;
    private static String appName;
    private static String appVersionCode;
    private static String appVersionName;
    private static String deviceType;
    private static String acceptHeader;
    private static String platform;
    private static String firmware;
    private static String screenResolution;
    private static Map<String, String> customHeaders;

    private ApiAuth() {
    }

    public static void setToken(String token) {
        ApiAuth.token = token;
    }

    public static String getAccessToken() {
        return token;
    }

    public static void setDeviceId(String deviceId) {
        ApiAuth.deviceUuid = deviceId;
    }

    /**
     * The device id given by setDeviceId (ANDROID_ID), "" before it is set: the header interceptor
     * sends it on every request.
     */
    public static String getDeviceUuid() {
        return deviceUuid != null ? deviceUuid : "";
    }

    public static String deviceUuid() {
        return getDeviceUuid();
    }

    public static String getDeviceSign() {
        return deviceSign;
    }

    public static void setPackageName(String packageName) {
        ApiAuth.applicationId = packageName;
    }

    public static String getApplicationId() {
        return applicationId != null ? applicationId : "";
    }

    public static void setExtraHeaders(Map<String, String> headers) {
        ApiAuth.customHeaders = headers;
    }

    public static Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public static void setAppName(String appName) {
        ApiAuth.appName = appName;
    }

    public static void setAppVersionCode(String appVersionCode) {
        ApiAuth.appVersionCode = appVersionCode;
    }

    public static void setAppVersionName(String appVersionName) {
        ApiAuth.appVersionName = appVersionName;
    }

    public static void setDeviceType(String deviceType) {
        ApiAuth.deviceType = deviceType;
    }

    public static void setAcceptHeader(String acceptHeader) {
        ApiAuth.acceptHeader = acceptHeader;
    }

    public static void setPlatform(String platform) {
        ApiAuth.platform = platform;
    }

    public static void setFirmware(String firmware) {
        ApiAuth.firmware = firmware;
    }

    public static void setScreenResolution(String screenResolution) {
        ApiAuth.screenResolution = screenResolution;
    }

    /**
     * For example "Lormelor TV/1.0 (12; tv; TV; Android 15; QP1A.190711; 1920x1080)".
     */
    public static String getUserAgent() {
        return String.format(Locale.US, "%s/%s (%s; %s; %s; Android %s; %s; %s)", appName, appVersionName,
                appVersionCode, platform, deviceType, Build.VERSION.RELEASE, firmware, screenResolution);
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    /**
     * The hardware address of a network interface ("eth0", "wlan0") as "aa:bb:cc:dd:ee:ff", or
     * null when the device has no such interface or hides its address.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] address = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                mac.append(String.format("%02x", b));
            }
            return mac.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
