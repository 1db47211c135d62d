/*
 * Builds and sends every backend request the SDK makes. Each public method starts from the shared
 * game and device fields of commonParams and adds its own fields. It then signs the finished body
 * map with signParams into the Nosdk-Sign header and posts it through HttpUtils. A ResponseHandler
 * tied to the call's URL parses each reply with ApiResponse and turns it into one onSuccess or
 * onError call on the caller's ResultListener, logging failed requests to analytics. Every call
 * except loginInit, guestLogin and tokenAuth also sends a session value in a sessionID header.
 */
package com.wellevex.nosdk.api;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.SecurityUtils;
import com.wellevex.network.HttpUtils;
import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.analytics.ParamBuilder;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.BoxInfo;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.bean.PaymentParams;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.identity.ResourceUtils;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用于和服务器交互的所有请求集中在这里
 */
public class SdkApi {
    // The system property wellevex.sdk.url points the SDK at another backend (the stand-in server in tests).
    private static final String API_BASE_URL = System.getProperty("wellevex.sdk.url", "https://api.game-sdk.example/");
    /**
     * Each endpoint is a path appended to API_BASE_URL. ResponseHandler strips that prefix again
     * to name the endpoint in analytics events, so these values must keep starting with the base
     * URL.
     */
    private static final String URL_LOGIN_INIT = API_BASE_URL + "login/init/info";
    private static final String URL_GUEST_LOGIN = API_BASE_URL + "login/guest/login";
    private static final String URL_VERIFY_NO_TOKEN_LOGIN = API_BASE_URL + "login/notoken/verify";
    private static final String URL_TOKEN_AUTH = API_BASE_URL + "login/token/auth";
    private static final String URL_FETCH_ACCOUNT_INFO = API_BASE_URL + "login/account/info";
    private static final String URL_BIND_ACCOUNT = API_BASE_URL + "login/account/bind";
    private static final String URL_SAVE_BOX = API_BASE_URL + "login/save/box";
    private static final String URL_SAVE_AGE_INFO = API_BASE_URL + "login/save/ageinfo";
    private static final String URL_CREATE_ORDER = API_BASE_URL + "payment/create/order";
    private static final String URL_VERIFY_ORDER = API_BASE_URL + "payment/verify/order";
    private static final String URL_FETCH_RECOMMENDED_GAMES = API_BASE_URL + "recommend/games/list";
    private static final String URL_FETCH_PRODUCT_LIST = API_BASE_URL + "payment/product/list";


    /**
     * Serialises the whole body map to JSON and takes HMAC-SHA256 of that text, keyed with the
     * account id from GameConfig. It must run after the last params.put, or a later field would
     * travel outside the signed text. Only the body is covered; the sessionID header is not part
     * of it.
     */
    private static String signParams(Map<String, Object> params) {
        JSONObject jsonObject = new JSONObject(params);
        return SecurityUtils.HMAC_SHA256(GameConfig.getInstance().getAccountId(), jsonObject.toString());
    }

    /**
     * Returns a new map on each call, so one request's extra fields never leak into another. It
     * reads the app context from OmniSdkApiManager twice and the advertising id from SessionPrefs
     * as udid, so both must be ready before any request is built.
     */
    private static Map<String, Object> commonParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("gameID", GameConfig.getInstance().getGameId());
        params.put("sv", OmniSdkApiManager.getInstance().getSdkVersion());
        params.put("gv", DeviceUtils.getVersionName(OmniSdkApiManager.getInstance().getAppContext()));
        params.put("pk", OmniSdkApiManager.getInstance().getAppContext().getPackageName());
        params.put("lang", DeviceUtils.getLanguage());
        params.put("os", DeviceUtils.getSystemVersion());
        params.put("dBrand", DeviceUtils.getDeviceBrand());
        params.put("dModel", DeviceUtils.getDeviceModel());
        params.put("client", "app");
        params.put("platform", "ANDROID");
        params.put("udid", SessionPrefs.getInstance().getAdId());
        return params;
    }

    /**
     * isFirstInit goes into the body as checkAge. The request is sent without a sessionID header.
     */
    public static void loginInit(boolean isFirstInit, final ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();
        params.put("checkAge", isFirstInit);

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));
        HttpUtils.post(URL_LOGIN_INIT,
                headers,
                params,
                new ResponseHandler(URL_LOGIN_INIT, listener));
    }

    /**
     * Sends guestUid in the body with no session header, and hands the reply's "r" object to
     * listener.onSuccess.
     */
    public static void guestLogin(String guestUid, final ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();
        params.put("guestUid", guestUid);

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));

        HttpUtils.post(URL_GUEST_LOGIN,
                headers,
                params,
                new ResponseHandler(URL_GUEST_LOGIN, listener));
    }

    /**
     * guestSession travels in the sessionID header, outside the signed body. Only channelID is
     * added to the body.
     */
    public static void verifyNoTokenLogin(int channelId, String guestSession, final ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();
        params.put("channelID", channelId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));
        headers.put("sessionID", guestSession);

        HttpUtils.post(URL_VERIFY_NO_TOKEN_LOGIN,
                headers,
                params,
                new ResponseHandler(URL_VERIFY_NO_TOKEN_LOGIN, listener));
    }

    /**
     * Body keys differ from the argument names here. channelUserId is sent as sdkUid and
     * channelToken as a body field named sessionID.
     */
    public static void tokenAuth(int channelId, String channelUserId, String channelToken, final ResultListener listener) {
        // Signing comes after all three puts, so the channel token in the body is covered by
        // Nosdk-Sign.
        Map<String, Object> params = commonParams();
        params.put("channelID", channelId);
        params.put("sdkUid", channelUserId);
        params.put("sessionID", channelToken);

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));

        HttpUtils.post(URL_TOKEN_AUTH, headers, params, new ResponseHandler(URL_TOKEN_AUTH, listener));
    }

    /**
     * boxInfo must be non-null, because its three getters are called directly to fill boxType,
     * version and subType.
     */
    public static void saveBox(String session, BoxInfo boxInfo, ResultListener listener) {
        Map<String, Object> params = commonParams();
        params.put("boxType", boxInfo.getBoxType());
        params.put("version", boxInfo.getVersion());
        params.put("subType", boxInfo.getSubType());

        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", session);
        headers.put("Nosdk-Sign", signParams(params));

        HttpUtils.post(URL_SAVE_BOX, headers, params, new ResponseHandler(URL_SAVE_BOX, listener));
    }

    /**
     * age and type are copied from the AgeRating. One built by AgeInfoCompatible.setAgeInfo
     * carries type 2 for adults and 1 otherwise.
     */
    public static void saveAgeInfo(String session, AgeRating ageInfo, ResultListener listener) {
        Map<String, Object> params = commonParams();
        params.put("age", ageInfo.getAge());
        params.put("type", ageInfo.getType());

        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", session);
        headers.put("Nosdk-Sign", signParams(params));

        HttpUtils.post(URL_SAVE_AGE_INFO, headers, params, new ResponseHandler(URL_SAVE_AGE_INFO, listener));
    }

    /**
     * user supplies both the account id, sent as aid in the body, and its token, sent as the
     * sessionID header. paymentParams supplies extInfo, goodsCount and goodsID.
     */
    public static void createOrder(int channelId, User user, PaymentParams paymentParams, ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();
        params.put("aid", user.getAccountId());
        params.put("channelID", channelId);
        params.put("extInfo", paymentParams.getExtInfo());
        params.put("goodsCount", paymentParams.getGoodsCount());
        params.put("goodsID", paymentParams.getGoodsId());

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));
        headers.put("sessionID", user.getToken());

        HttpUtils.post(URL_CREATE_ORDER, headers, params,
                new ResponseHandler(URL_CREATE_ORDER, listener));
    }

    /**
     * The receipt text is Base64-encoded before it goes into the body as token, and goodsInApp is
     * sent as sn. Unlike the other calls, this one uses the HttpUtils.post overload that takes an
     * extra int, passing 8000.
     */
    public static void verifyOrder(int channelId, User user, String goodsInApp, String playResceipts,
                                   final ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();
        params.put("aid", user.getAccountId());
        params.put("channelID", channelId);
        params.put("sn", goodsInApp);
        params.put("token", SecurityUtils.base64Encode(playResceipts));

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));
        headers.put("sessionID", user.getToken());

        HttpUtils.post(URL_VERIFY_ORDER, headers, params, 8000,
                new ResponseHandler(URL_VERIFY_ORDER, listener));
    }

    /**
     * Sends only the common fields, with the session in the header.
     */
    public static void fetchAccountInfo(String session, final ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();

        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", session);
        headers.put("Nosdk-Sign", signParams(params));

        HttpUtils.post(URL_FETCH_ACCOUNT_INFO, headers, params, new ResponseHandler(URL_FETCH_ACCOUNT_INFO, listener));
    }

    /**
     * Two session values travel here. session goes in the header, and channelToken goes in the body
     * as sessionID, with channelUserId as sdkUid.
     */
    public static void bindAccount(String session, int channelId, String channelUserId, String channelToken,
                                   final ResultListener listener) {
        // Same body layout as tokenAuth, plus the caller's own session header.
        Map<String, Object> params = SdkApi.commonParams();
        params.put("channelID", channelId);
        params.put("sdkUid", channelUserId);
        params.put("sessionID", channelToken);

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));
        headers.put("sessionID", session);

        HttpUtils.post(URL_BIND_ACCOUNT, headers, params, new ResponseHandler(URL_BIND_ACCOUNT, listener));
    }

    public static void fetchRecommendedGames(String session, final ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));
        headers.put("sessionID", session);

        HttpUtils.post(URL_FETCH_RECOMMENDED_GAMES, headers, params, new ResponseHandler(URL_FETCH_RECOMMENDED_GAMES, listener));
    }

    /**
     * goodsID is left out entirely when goodsIds is null or empty. For example, both null and a
     * zero-length array give a body with only channelID beyond the common fields.
     */
    public static void fetchProductList(String sessionId, int channelId, int[] goodsIds, final ResultListener listener) {
        Map<String, Object> params = SdkApi.commonParams();
        if (goodsIds != null && goodsIds.length > 0) {
            params.put("goodsID", goodsIds);
        }
        params.put("channelID", channelId);

        Map<String, String> headers = new HashMap<>();
        headers.put("Nosdk-Sign", signParams(params));
        headers.put("sessionID", sessionId);

        HttpUtils.post(URL_FETCH_PRODUCT_LIST, headers, params, new ResponseHandler(URL_FETCH_PRODUCT_LIST, listener));
    }

    /**
     * Keeps the request URL only for logging and analytics names. Each HttpUtils callback it
     * receives ends in one call on the caller's listener.
     */
    private static class ResponseHandler implements HttpUtils.Callback {
        private String requestUrl;
        private ResultListener listener;

        ResponseHandler(String requestUrl, ResultListener listener) {
            this.requestUrl = requestUrl;
            this.listener = listener;
        }

        @Override
        public void onSuccess(String response) {
            LogUtils.d(requestUrl + " 成功请求返回：" + response);
            // A body that is empty or not JSON is reported as INTERNAL_ERROR with a fixed message
            // instead of being passed through.
            ApiResponse result = ApiResponse.parse(response);
            if (result == null) {
                listener.onError(SDK_CALLBACK_CODES.INTERNAL_ERROR, "Unknown error.");
                return;
            }
            // Code 0 hands the "r" object to onSuccess, even when it is null. Any other code is
            // logged as request_failed and then forwarded with the server's own code and message.
            if (result.isSuccess()) {
                listener.onSuccess(result.getResult());
            } else {
                // The event names the endpoint by its path alone. For example, URL_LOGIN_INIT
                // becomes "login/init/info" once the base prefix is removed.
                AnalyticsFacade.logSdkEvent("request_failed",
                        ParamBuilder.buildResultParams(requestUrl.replace(API_BASE_URL, ""),
                                result.getCode(), result.getMessage()));
                listener.onError(result.getCode(), result.getMessage());
            }
        }

        @Override
        public void onFailure(int httpCode, String httpMessage) {
            LogUtils.e(requestUrl + " 请求失败：httpCode = " + httpCode + ", message = " + httpMessage);
            // The failure message may itself be a server JSON reply. If it parses, its code and
            // message are used instead of the HTTP status. Otherwise the raw HTTP code and message
            // are logged, and the listener gets NETWORK_ERROR with the localized network-error
            // string.
            ApiResponse result = ApiResponse.parse(httpMessage);
            if (result != null) {
                AnalyticsFacade.logSdkEvent("request_failed",
                        ParamBuilder.buildResultParams(requestUrl.replace(API_BASE_URL, ""),
                                result.getCode(), result.getMessage()));
                listener.onError(result.getCode(), result.getMessage());
            } else {
                AnalyticsFacade.logSdkEvent("request_failed",
                        ParamBuilder.buildResultParams(requestUrl.replace(API_BASE_URL, ""),
                                httpCode, httpMessage));
                listener.onError(SDK_CALLBACK_CODES.NETWORK_ERROR, ResourceUtils.getString(R.string.n_sdk_network_error));
            }
        }
    }

    /**
     * onSuccess receives the reply's "r" object, which can be null. onError receives either the
     * server's code and message or an SDK_CALLBACK_CODES value.
     */
    public interface ResultListener {
        void onSuccess(JSONObject result);

        void onError(int errorCode, String errorMessage);
    }
}
