/*
 * Holds the app's fixed addresses: the privacy and registration pages, the H5 scheme prefix and
 * video-related string keys. The backend and captcha hosts can be redirected through system
 * properties. All access goes through INSTANCE, since the constructor is private.
 */
package com.quaronor.rancher;

public final class UrlConfig {
    public static final UrlConfig INSTANCE = new UrlConfig();
    //协议
    private static  String privacyUrl = "https://wap.app.example/privacy.html";
    private static  String registerUrl = "https://wap.app.example/register.html";
    private static  String h5Scheme = "android://yy_h5/";
    private static final String videoPlay = "video_play";
    private static final String videoStop = "video_stop";
    private static final String videoLoading = "video_loading";
    private static final String videoLoadingOk = "video_loading_ok";

    private UrlConfig() {
    }

    public final String getPrivacyUrl() {
        return privacyUrl;
    }

    public final String getRegisterUrl() {
        return registerUrl;
    }

    public final String getH5Scheme() {
        return h5Scheme;
    }

    /**
     * The backend's base URL and the captcha image host: the system properties rancher.baseUrl and
     * rancher.captchaHost point them elsewhere (a local test server), else the app's own hosts.
     */
    public final String getBaseUrl() {
        // The property is read on every call, so setting it at runtime changes the result of the
        // next call.
        return System.getProperty("rancher.baseUrl", "https://app.farm.example/");
    }

    public final String getCaptchaHost() {
        return System.getProperty("rancher.captchaHost", "https://app.example/");
    }
}
