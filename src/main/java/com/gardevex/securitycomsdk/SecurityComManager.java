/*
 * Abstract entry point for the security component: every instance method here has an empty body or
 * returns a fixed default (0, null or false), so real behaviour comes only from
 * SecurityComManagerImpl, which getInstance creates lazily and returns. Callers get results
 * through the nested listener interfaces, each with one success callback and one failure callback
 * that receives a Result. A Result carries one of the negative ERROR_CODE values and a message.
 * Status values are single-bit flags, and lock reasons use the same power-of-two scheme.
 */
package com.gardevex.securitycomsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.RequiresPermission;

import unnamed.SecurityComManagerImpl;

/**
 * 手机安全组件管理类，封装一些功能API接口
 * <p>
 * 注意：本类是单例类
 */
public abstract class SecurityComManager {
  /**
   * The field is public and volatile. Volatile lets the unlocked read in getInstance see a fully
   * built object. Because it is public, any code can also assign it, and getInstance will then
   * return whatever was stored.
   */
  @SuppressLint("StaticFieldLeak")
  public static volatile SecurityComManagerImpl instance;

  // --------------- static const define start ---------------
  /** 安全组件是否已激活 flag */
  public static final int STATUS_ACTIVATED = 0x01;
  /**
   * Each status flag is a distinct power of two, so several can be ORed into one status and tested
   * with a bitwise AND. For example, 0x01 | 0x08 = 9 means activated and locked.
   */
  public static final int STATUS_BASE_APP = 0x02;
  public static final int STATUS_NEED_UPGRADE = 0x04;
  public static final int STATUS_LOCKED = 0x08;
  public static final String ACTION_LOCK_STATUS = "com.securitycom.action.LOCK_STATUS_CHANGE";
  public static final String IS_LOCKED = "is_locked";
  public static final String LOCK_REASON = "locked_type";
  @Deprecated
  public static final int LOCK_REASON_OFFLINE = 1;
  @Deprecated
  public static final int LOCK_REASON_CERTIFICATE_ERROR = 2;
  /**
   * Lock reasons also double at each step, matching the status flag scheme. The two deprecated
   * values, 1 and 2, keep their bits, so newer reasons start at 4.
   */
  public static final int LOCK_REASON_SIM_CHANGE = 4;
  public static final int LOCK_REASON_TIMEOUT = 8;
  public static final int LOCK_REASON_SERVER_CONNECTION_FAIL = 16;
  /**
   * Error codes run consecutively from -1 to -19. They reach callers as Result.mCode inside a
   * listener's failure callback.
   */
  public static final int ERROR_CODE_UNKNOWN = -1;
  public static final int ERROR_CODE_BAD_PARAM = -2;
  public static final int ERROR_CODE_NO_NETWORK = -3;
  public static final int ERROR_CODE_NO_INITED = -4;
  public static final int ERROR_CODE_NOT_SUPPORT = -5;
  public static final int ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS = -6;
  public static final int ERROR_CODE_NO_PERMISSION = -7;
  public static final int ERROR_CODE_BIND_SERVICE_FAIL = -8;
  public static final int ERROR_CODE_BAD_APPSECRET = -9;
  public static final int ERROR_CODE_BAD_TOKEN = -10;
  public static final int ERROR_CODE_NO_SIGNATURE = -11;
  public static final int ERROR_CODE_NULL_DEVICETAG = -12;
  public static final int ERROR_CODE_REACTIVATE = -13;
  public static final int ERROR_CODE_BAD_STATE_SYNC_DATA = -14;
  public static final int ERROR_CODE_DEPRECATED_API = -15;
  public static final int ERROR_CODE_NOT_SIGN_PRIVACY_POLICY = -16;
  public static final int ERROR_CODE_NOT_SUPPORT_SDK = -17;
  public static final int ERROR_CODE_NOT_AUTHORIZED = -18;
  public static final int ERROR_CODE_NOT_SUPPORT_API = -19;

  /**
   * The body is empty in this base class, so the listener is never called unless a subclass
   * overrides the method.
   */
  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  public void init(Context context, String appId, String appSecret, IInitListener listener) {
  }

  public void getStatus(IStatusListener listener) {
  }

  /**
   * 获取锁定原因类型值
   *
   * @return 返回类型定义值
   */
  public int getLockedReason() {
    // The default 0 matches none of the LOCK_REASON constants.
    return 0;
  }

  public void launchDownloadComp() {
  }

  public void launchDownloadComp(Context context) {
  }

  /**
   * 注册用户
   *
   * @param listener 回调信息
   */
  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  public void register(IRegisterListener listener) {
  }

  /**
   * 激活安全组件
   *
   * @param listener 回调信息
   * @deprecated 已弃用
   */
  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  @Deprecated
  public void activate(IActivateListener listener) {
  }

  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  public void syncServerData(ISyncDataListener listener) {
  }

  public void release() {
  }

  /**
   * 请求权限
   *
   * @param listener 回调
   */
  public void requestPermissions(IPermissionRequestListener listener) {
  }


  /**
   * 请求隐私协议
   *
   * @param listener 回调
   */
  public void requestPrivacyPolicy(IPrivacyPolicyRequestListener listener) {
  }

  public void getDeviceTag(IDeviceTagListener listener) {
  }

  public String getVersion() {
    // The base class returns null, so callers must handle a missing version when no override
    // exists.
    return null;
  }

  public int getSdkVersionCode() {
    return 0;
  }

  public String getSdkVersionName() {
    return null;
  }

  public boolean isSupportSecurityCom(Context context) {
    // The base class reports no support for any context.
    return false;
  }

  /**
   * 获取安全组件管理器
   *
   * @return 安全组件管理器类实例
   */
  public static SecurityComManager getInstance() {
    // This fast path skips locking once the singleton exists.
    if (instance != null) {
      return instance;
    }

    // The check is repeated inside the lock. Two threads can both see null above, and only the
    // first to enter the lock creates the implementation.
    synchronized (SecurityComManager.class) {
      if (instance == null) {
        instance = new SecurityComManagerImpl();
      }
    }

    return instance;
  }

  public interface IDeviceTagListener {
    void getDeviceTagSuccess(String deviceTag);

    void getDeviceTagFail(Result result);
  }

  public interface ISyncDataListener {
    void syncDataSuccess();

    void syncDataFail(Result result);
  }

  public interface IActivateListener {
    void activateSuccess();

    void activateFail(Result result);
  }

  public interface IPrivacyPolicyRequestListener {
    void requestSuccess();

    void requestFail(Result result);
  }

  public interface IPermissionRequestListener {
    void requestSuccess();

    void requestFail(Result result);
  }

  public interface IRegisterListener {
    void registerSuccess(String token);

    void registerFail(Result result);
  }

  public interface IStatusListener {
    void getStatusSuccess(int status);

    void getStatusFail(Result result);
  }

  public interface IInitListener {
    void initSuccess();

    void initFail(Result result);
  }

  /**
   * Result is a non-static inner class, so creating one needs an enclosing SecurityComManager, for
   * example instance.new Result(code, msg). Its fields are public and mutable.
   */
  public class Result {
    public int mCode;
    public String mMsg;

    public Result(int mCode, String mMsg) {
      this.mCode = mCode;
      this.mMsg = mMsg;
    }

    public int getCode() {
      return mCode;
    }

    public String getMsg() {
      return mMsg;
    }

    @Override
    public String toString() {
      // For example, code -3 with message "no network" prints as "Code: -3, msg: no network".
      return "Code: " + mCode + ", msg: " + mMsg;
    }
  }
}
