package com.wellevex.nosdk.callback;

/**
 * SDK常见错误码
 */
public interface SDK_CALLBACK_CODES {

    /**
     * 参数异常, 比如有非法参数
     */
    int PARAM_ERROR = 10000;

    /**
     * 没有初始化
     */
    int NO_INIT_ERROR = 10001;

    /**
     * 已经完成初始化
     */
    int HAS_INIT_ERROR = 10002;

    /**
     * 内部错误
     */
    int INTERNAL_ERROR = 10003;

    /**
     * 登录取消
     */
    int LOGIN_CANCEL = 10004;

    /**
     * 登录失败
     */
    int LOGIN_FAIL = 10005;

    /**
     * 网络异常
     */
    int NETWORK_ERROR = 10006;

    /**
     * 商品ID不存在
     */
    int PAY_ERROR_PRODUCT_NOT_EXIST = 10007;

    /**
     * 支付错误-已经存在未完成订单
     */
    int PAY_ERROR_EXIST_UNFINISHED_ORDER = 10008;

    /**
     * 支付错误-玩家取消支付
     */
    int PAY_ERROR_USER_CANCEL = 10009;

    /**
     * 支付错误-一般错误
     */
    int PAY_ERROR = 10010;

    /**
     * 支付错误-在支付时需要登录
     */
    int PAY_ERROR_REQUIRE_LOGIN = 10011;


    /**
     * 支付错误-订单处理挂起
     */
    int PAY_ERROR_PENDING = 10012;

    /**
     * Google Play登录不可用
     */
    int DISABLE_GOOGLE_LOGIN = 10013;

    /**
     * 没有开启Facebook登录
     */
    int DISABLE_FACEBOOK_LOGIN = 10014;

    /**
     * 没有开启自有账号登录
     */
    int DISABLE_WELLEVEX_LOGIN = 10015;

    /**
     * 云存档历史存档数据冲突
     */
    int SAVE_GAMES_EXIST_CONFLICT = 10016;

    /**
     * 云存档打开存档失败
     */
    int SAVE_GAMES_OPEN_SNAPSHOT_FAIL = 10017;

    /**
     * 云存档写入数据到指定存档失败
     */
    int SAVE_GAMES_WRITE_DATA_FAIL = 10018;

    /**
     * 云存档读取指定存档数据失败
     */
    int SAVE_GAMES_READ_DATA_FAIL = 10019;

    /**
     * 支付订单处理异常终止
     */
    int PAY_ABNORMAL_EXIT = 10020;

}
