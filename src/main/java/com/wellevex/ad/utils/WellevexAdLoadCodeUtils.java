/*
 * Turns a load error code into a readable label for logs and listener callbacks; codes 0 to 4 each
 * have their own text and any other code becomes "Unknown error". The class is abstract and holds
 * only static members.
 */
package com.wellevex.ad.utils;

public abstract class WellevexAdLoadCodeUtils {

  /**
   * 广告请求成功，但由于缺少广告资源，未返回广告。
   */
  public static final int ERROR_CODE_NO_FILL = 3;


  public static final int ERROR_CODE_INTERNAL_ERROR = 0;
  public static final int ERROR_CODE_INVALID_REQUEST = 1;
  public static final int ERROR_CODE_NETWORK_ERROR = 2;
  public static final int ERROR_CODE_AD_UNIT_ID_HAS_EXIST = 4;

  /**
   * InterstitialAdListener passes the code from onAdFailedToLoad here; for example, code 2 yields
   * the network-error text both in its log line and in the message argument given to the listener.
   */
  public static String codeToString(int errorCode) {
    String errorMsg;
    switch (errorCode) {
      case ERROR_CODE_INTERNAL_ERROR:
        errorMsg = "ERROR_CODE_INTERNAL_ERROR - 内部出现问题；例如，收到广告服务器的无效响应。";
        break;

      case ERROR_CODE_INVALID_REQUEST:
        errorMsg = "ERROR_CODE_INVALID_REQUEST - 广告请求无效；例如，广告单元 ID 不正确。";
        break;

      case ERROR_CODE_NETWORK_ERROR:
        errorMsg = "ERROR_CODE_NETWORK_ERROR - 由于网络连接问题，广告请求失败。";
        break;

      case ERROR_CODE_NO_FILL:
        errorMsg = "ERROR_CODE_NO_FILL - 广告请求成功，但由于缺少广告资源，未返回广告。";
        break;
      case ERROR_CODE_AD_UNIT_ID_HAS_EXIST:
        errorMsg = "ERROR_CODE_AD_UNIT_ID_HAS_EXIST - 该广告Id已经存在了，已经显示了。";
        break;

      default:
        errorMsg = "Unknown error";
        break;
    }
    return errorMsg;
  }
}
