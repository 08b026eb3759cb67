/*
 * Runs device authentication for Bluetooth devices and shares the result. doConnect first tries to
 * restore an AES-encrypted auth entry cached under productKey###deviceName. If none is usable, it
 * asks StarBurstAuthImpl for a token and asks the agent to have the device sign it, and
 * onSignUpdated then stores the sign, rewrites the cache and notifies listeners. The token, its
 * expiry, secrets and sign sit in public static fields shared across the process. A concurrent set
 * of authed device keys makes sure each device gets its connect and auth callbacks once.
 * updateToken reports the current token while it is unexpired, renews it with the deviceSecret, or
 * parks its callback until onSignUpdated, hasAuth or connectFailed settles it.
 */
package com.pellanex.sdk.core.auth;

import android.content.Context;
import android.text.TextUtils;

import bm.JsonUtils;
import bm.KeyValueCache;
import bm.Logger;

import com.pellanex.sdk.ErrorLogger;
import com.pellanex.sdk.common.utils.AesCbcTools;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.common.utils.SignUtils;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.api.IAuthApi;
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback;
import com.pellanex.sdk.core.auth.api.IConnectCallback;
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback;
import com.pellanex.sdk.core.auth.callback.IRegisterCallback;
import com.pellanex.sdk.core.auth.callback.TokenReceivedCallback;
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean;
import com.pellanex.sdk.core.auth.model.GetTokenResponseBean;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.device.bt.domain.FGSInfoConfig;
import com.pellanex.sdk.core.device.bt.entity.AuthCache;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.resp.AuthInfoRes;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single instance per process. The auth data is static so other classes can read it directly. The
 * instance holds the listeners, the context, the parked update callback and the name of the device
 * being authenticated.
 */
public class AuthApiImpl implements IAuthApi {
   private static final String TAG = "AliLpImpl";

   /**
    * Listeners in registration order, iterated on every connect, auth, failure and disconnect
    * event; addLpConnectStateCallback keeps out duplicates.
    */
   private final List<IConnectCallback> mConnectCallbacks = new ArrayList<>();
   private Context mContext;
   /**
    * Parked update callback. Only updateToken sets it, when no deviceSecret is held;
    * connectFailed, onSignUpdated and hasAuth consume it and reset it to null.
    */
   private IAuthInfoUpdateCallback authInfoUpdateCallback;
   /**
    * token, appId and expireTime come from a token response or are restored from the cache by
    * hasAuth; businessSign comes from the device (onSignUpdated), from the cache, or from the HMAC
    * in updateToken.
    */
   public static String token;
   public static String businessSign;
   public static String appId;
   /**
    * Compared against NtpTimeSync.getAdjustedTime() and shifted by 8 hours written as
    * 60*60*8*1000, so it is handled as milliseconds.
    */
   public static long expireTime;
   /**
    * In this class only hasAuth sets it, from the cache's ds field, and doConnect nulls it on a
    * device switch; whether it is empty decides which path updateToken takes.
    */
   public static String deviceSecret;
   public static String deviceName;
   public static String productKey;
   public static String productSecret;
   /**
    * Global auth flag. isAuthSuccess() also counts any device still in sAuthedDeviceIds, so
    * clearing this flag alone does not end the authed state.
    */
   private static boolean isAuthSuccess;
   private static AuthApiImpl sInstance;

   // Keys of the devices that have completed auth (deviceId, or "dn:" + deviceName as fallback).
   private static final Set<String> sAuthedDeviceIds =
           Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

   /**
    * Only setIsAuthSuccess(false) calls this, so dropping the flag through that method also
    * forgets every authed device.
    */
   private static void clearAuthedDevices() {
      sAuthedDeviceIds.clear();
   }

   // Dedup key for a device: its deviceId, else "dn:" + deviceName; null if neither is set.
   private static String getAuthDeviceKey(BluetoothDeviceBean device) {
      // Example: deviceId "ab12" gives "ab12"; empty deviceId with name "Lamp" gives "dn:Lamp";
      // both empty gives null.
      if (device == null) return null;
      String id = device.getDeviceId();
      if (!TextUtils.isEmpty(id)) return id;
      String name = device.getDeviceName();
      if (TextUtils.isEmpty(name)) return null;
      return "dn:" + name;
   }

   // Atomic add-if-absent; returns true if this is the first auth for the device,
   // false if it was already marked authed.
   private static boolean markAuthedIfFirstTime(BluetoothDeviceBean device) {
      // Uses the set's add result, so two threads marking the same device at once see exactly one
      // true.
      String key = getAuthDeviceKey(device);
      if (TextUtils.isEmpty(key)) return true; // no key to dedup against — allow
      return sAuthedDeviceIds.add(key);
   }

   // Device name of the auth currently in progress, if any.
   private volatile String authenticatingDeviceName;

   /**
    * Set by callers when an auth starts. Every end of a run in this class clears it again:
    * connectFailed, a failed register, onSignUpdated and hasAuth.
    */
   public void setAuthenticatingDeviceName(String deviceName) {
      this.authenticatingDeviceName = deviceName;
      DebugLogger.concatAndLog("setAuthenticatingDeviceName ", deviceName, TAG);
   }

   public void clearAuthenticating() {
      this.authenticatingDeviceName = null;
      Logger.i(TAG, "clearAuthenticating");
   }

   /**
    * A null argument is never a match, even when no auth is running and the field is null too.
    */
   public boolean isAuthenticatingForDeviceName(String deviceName) {
      return deviceName != null && deviceName.equals(authenticatingDeviceName);
   }

   private AuthApiImpl(Context context) {
      this.mContext = context;
   }

   /**
    * Double-checked creation. The context from the first call is kept, and later calls return the
    * same instance whatever context they pass.
    */
   public static AuthApiImpl getInstance(Context context) {
      if (sInstance == null) {
         synchronized (AuthApiImpl.class) {
            if (sInstance == null) {
               sInstance = new AuthApiImpl(context);
            }
         }
      }
      return sInstance;
   }

   // Authed if the flag is set or any device is still marked authed.
   public static boolean isAuthSuccess() {
      return isAuthSuccess || !sAuthedDeviceIds.isEmpty();
   }

   /**
    * Instance-level wrapper over the static check, for callers holding the instance.
    */
   public boolean hasAuthentication() {
      return isAuthSuccess();
   }

   /**
    * Setting true leaves the device set untouched; setting false also empties it, so
    * isAuthSuccess() then returns false.
    */
   public static void setIsAuthSuccess(boolean authSuccess) {
      isAuthSuccess = authSuccess;
      if (!authSuccess) clearAuthedDevices();
   }

   @Override
   public void addLpConnectStateCallback(IConnectCallback callback) {
      Logger.i(TAG, "addLpConnectStateCallback");
      // contains uses equals, so registering the same listener twice keeps one entry and it is
      // notified once per event.
      if (!mConnectCallbacks.contains(callback))
         mConnectCallbacks.add(callback);
   }

   @Override
   public void disconnect(BluetoothDeviceBean bluetoothDeviceBean) {
      // A device with neither id nor name changes no auth state here, but listeners are still told
      // it disconnected.
      String key = getAuthDeviceKey(bluetoothDeviceBean);
      if (!TextUtils.isEmpty(key)) {
         sAuthedDeviceIds.remove(key);
         // No device left authed: clear the global flag as well.
         if (sAuthedDeviceIds.isEmpty()) {
            // Clears the flag only when the last authed key is removed; other devices that are
            // still authed keep isAuthSuccess() true.
            isAuthSuccess = false;
         }
      }
      // Every listener gets onIotDisconnected, whether or not the device had ever finished auth.
      for(IConnectCallback callback : mConnectCallbacks) {
         callback.onIotDisconnected(bluetoothDeviceBean);
      }
   }

   @Override
   public void doConnect(BluetoothDeviceBean bluetoothDeviceBean, String productKey, final String deviceName,
                             String deviceSecret) {
      DebugLogger.appendAndLog(new StringBuilder("doConnect==").append(deviceName).append("=="), AuthApiImpl.deviceName, TAG);
      // Connecting a different device name drops the previous device's token, expiry and secrets
      // and forgets all authed devices. The first connect, with no stored name yet, and
      // reconnecting the same name keep them.
      if (!TextUtils.isEmpty(AuthApiImpl.deviceName) && !TextUtils.equals(AuthApiImpl.deviceName, deviceName)) {
         setIsAuthSuccess(false);
         AuthApiImpl.token = null;
         expireTime = 0;
         AuthApiImpl.deviceSecret = null;
         AuthApiImpl.productSecret = null;
      }
      // Cache key is productKey + "###" + deviceName, e.g. "pk1###dev1"; the stored value is the
      // hex form of AES-CBC ciphertext.
      String value = KeyValueCache.getInstance().getString(productKey + "###" + deviceName);
      Logger.i(TAG, "value==" + value);
      if (!TextUtils.isEmpty(value)) {
         // Any exception in this block (bad hex, failed decrypt, a JSON mismatch or a null
         // cacheData) is caught below and leads to a fresh token request.
         try {
            // Key and IV are both the MD5 digest of productKey's bytes, the same derivation
            // onSignUpdated and updateToken use when writing, so all three must change together.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(productKey.getBytes());
            byte[] md5Bytes = md5.digest();

            byte[] decryptContent = AesCbcTools.decodeByCBC(md5Bytes, md5Bytes, ByteTools.hexToByteArr(value));
            String data = ByteTools.getString(decryptContent, "UTF8");
            AuthCache cacheData = JsonUtils.fromJson(data, AuthCache.class);
            Logger.i(TAG, "cacheData--len=" + (data == null ? -1 : data.length()));
            // The cached token counts as stale 8 hours before its expire time.
            long outTime = cacheData.getExpiretime() - (60 * 60 * 8 * 1000);
            Logger.i(TAG, "outtime--" + outTime);
            Logger.i(TAG, "Systime--" + NtpTimeSync.getAdjustedTime());
            // Example: an entry expiring at 100,000,000 ms gives outTime 100,000,000 - 28,800,000
            // = 71,200,000, so it is reused only while the adjusted time is below that.
            if (!TextUtils.isEmpty(cacheData.getToken()) && outTime > NtpTimeSync.getAdjustedTime()){
               // A cache entry without an appId falls through to a full re-auth.
               if (TextUtils.isEmpty(cacheData.getAppId())) {
                  Logger.i(TAG, "cache appId empty, fallback to re-auth");
               } else {
                  // Restores the cached state and notifies listeners without any network request
                  // or device signing.
                  hasAuth(bluetoothDeviceBean, productKey, deviceName, cacheData.getDs(), cacheData.getExpiretime(),
                          cacheData.getSign2(), cacheData.getToken(), cacheData.getTimestamp2(), cacheData.getAppId());
                  return;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e, new StringBuilder("doConnect--"), TAG);
         }
      }

      // Stored before the request so the callbacks and the later onSignUpdated write and key the
      // cache for this product and device. The deviceSecret argument is passed on but not stored
      // in the static field.
      AuthApiImpl.deviceName = deviceName;
      AuthApiImpl.productKey = productKey;
      Logger.i(TAG, "doConnect ==> productKey " + productKey + " deviceName ==> " + deviceName
              + " AliAgentImpl.sAuthTimestamp ==> " + AliAgentImpl.sAuthTimestamp + " passwordEmpty == > " + TextUtils.isEmpty(deviceSecret));
      // sAuthTimestamp must hold a decimal number, as doRegister's success path sets it; otherwise
      // parseLong throws to the caller before any request starts.
      StarBurstAuthImpl.getInstance().getTokenInfo(productKey, deviceName, deviceSecret, "hmacsha1", Long.parseLong(AliAgentImpl.sAuthTimestamp), new TokenReceivedCallback() {
         @Override
         public void onTokenReceived(GetTokenResponseBean responseBean) {
            Logger.i(TAG, "getTokenInfo = " + responseBean.toString());
            if (!TextUtils.isEmpty(responseBean.getToken())) {
               // Token and expiry are taken at once. A response with an empty appId keeps the
               // previous appId. The device's sign for the token arrives later through
               // onSignUpdated.
               AuthApiImpl.token = responseBean.getToken();

               AuthApiImpl.expireTime = responseBean.getExpireTime();
               if (!TextUtils.isEmpty(responseBean.getAppId())) {
                  AuthApiImpl.appId = responseBean.getAppId();
               }
               // 根据token获取签名
               AiAgentSdk.getInstance().getAgent().getSignByTokenFromDevice(
                       bluetoothDeviceBean,
                       responseBean.getToken(),
                       String.valueOf(NtpTimeSync.getAdjustedTime()),
                       responseBean.getAppId());

            } else {
               // A response without a token is handled like a failed request.
               connectFailed(bluetoothDeviceBean, "empty token");
            }
         }

         @Override
         public void onTokenReceivedFailed(String error) {
            connectFailed(bluetoothDeviceBean, error);
         }
      });

   }

   // The cloud refused the token or the device's sign was wrong: the connect fails, and so does an update waiting on it.
   public void connectFailed(BluetoothDeviceBean bluetoothDeviceBean, String error) {
      // Clears the in-progress marker, then fails the parked update. The field is emptied before
      // the call, so a callback that starts a new updateToken can park a fresh callback without it
      // being wiped. Every listener then gets onIotConnectFailure with code -1.
      clearAuthenticating();
      IAuthInfoUpdateCallback updateCallback = authInfoUpdateCallback;
      authInfoUpdateCallback = null;
      if (updateCallback != null)
         updateCallback.onUpdateFailed();
      for (IConnectCallback callback : mConnectCallbacks) {
         callback.onIotConnectFailure(bluetoothDeviceBean, error, -1);
      }
   }



   @Override
   public void doRegister(BluetoothDeviceBean bluetoothDeviceBean, String productKey, String deviceName,
                              String deviceSecret, String timeStamp, String sonce, IRegisterCallback iRegisterCallback) {
      // Registers the device with the token service. On success the returned name, secret and
      // product key, together with the timestamp and sonce, go into FGSInfoConfig and are passed
      // to iRegisterCallback. Failure is reported with code -100.
      StarBurstAuthImpl.getInstance().registerDevice(productKey, deviceName, timeStamp, deviceSecret, "hmacsha1", new IDeviceRegisterCallback() {
         @Override
         public void onDeviceRegisterSuccess(DeviceRegisterRespBean deviceRegisterRespBean) {
            Logger.i(TAG, "register success ==> " + deviceRegisterRespBean.toString());
            FGSInfoConfig.sDeviceName = deviceRegisterRespBean.getDeviceName();
            FGSInfoConfig.sDeviceSecret = deviceRegisterRespBean.getDeviceSecret();
            FGSInfoConfig.sProductKey = deviceRegisterRespBean.getProductKey();
            // Chained assignment: both fields get timeStamp, and doConnect later parses
            // AliAgentImpl.sAuthTimestamp as a long.
            FGSInfoConfig.sTimeStamp = AliAgentImpl.sAuthTimestamp = timeStamp;
            FGSInfoConfig.sonce = sonce;
            if (iRegisterCallback != null)
               iRegisterCallback.onRegisterSuccess(bluetoothDeviceBean, productKey, deviceRegisterRespBean.getDeviceName(), deviceRegisterRespBean.getDeviceSecret(), timeStamp, sonce);
         }

         @Override
         public void onDeviceRegisterFailed(String errorInfo) {
            DebugLogger.concatAndLog("register error ==> ", errorInfo, TAG);
            // A failed registration ends the auth run, so the in-progress marker is cleared before
            // the caller is told.
            clearAuthenticating();
            if (iRegisterCallback != null)
               iRegisterCallback.onRegisterFailed(bluetoothDeviceBean, errorInfo, -100);
         }
      });
   }


   @Override
   public void onSignUpdated(BluetoothDeviceBean bluetoothDeviceBean, String sign) {
      DebugLogger.concatAndLog("(onSignUpdated) sign ==> ", sign, TAG);
      // The sign for the token fetched in doConnect. The log below shows only whether the token is
      // null, not its value.
      businessSign = sign;
      Logger.i(TAG, "expireTime = " + expireTime + ", tokenNull = " + (token == null) + ", appId = " + appId + ", productKey = " + productKey + ", deviceName = " + deviceName + ", businessSign = " + businessSign);
      ConnectedDeviceManager.getInstance().addDevice(bluetoothDeviceBean);
      // The parked update succeeds with the fresh auth info. Here the field is cleared only after
      // the call, unlike connectFailed and hasAuth.
      if (authInfoUpdateCallback != null) {
         authInfoUpdateCallback.onUpdateSuccess(currentAuthInfo());
         authInfoUpdateCallback = null;
      }
      // Same fields as the entry doConnect restores; ds is the static deviceSecret, which may be
      // null after a device switch.
      AuthCache authCache = new AuthCache();
      authCache.setDs(AuthApiImpl.deviceSecret);
      authCache.setExpiretime(expireTime);
      authCache.setToken(token);
      authCache.setAppId(appId);
      authCache.setSign2(businessSign);
      authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
      String value = JsonUtils.toJson(authCache);

      try {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(productKey.getBytes());
         byte[] md5Bytes = md5.digest();

         // Encrypted with the MD5-of-productKey key and IV so doConnect can decrypt it; the hex
         // form below is the stored string.
         byte[] saveValue = AesCbcTools.encodeByCBC(md5Bytes, md5Bytes, value.getBytes());

         KeyValueCache.getInstance().putString(productKey + "###" + deviceName, ByteTools.byteArrToHex(saveValue));
      } catch (Exception e) {
         e.printStackTrace();
         ErrorLogger.logException(e, new StringBuilder("onSignUpdated--"), TAG);
      }

      // Notify every connected device sharing this deviceName, once per device.
      List<BluetoothDeviceBean> devices = getDevicesWithDeviceName(deviceName);
      // Falls back to the signing device when no connected device carries the stored deviceName.
      if (devices.isEmpty()) {
         devices = new ArrayList<>();
         devices.add(bluetoothDeviceBean);
      }

      // Cleared before listeners run, so they see no auth in progress.
      clearAuthenticating();

      ArrayList<BluetoothDeviceBean> firstTime = new ArrayList<>();
      for (BluetoothDeviceBean b : devices) {
         if (markAuthedIfFirstTime(b)) firstTime.add(b);
      }
      // If every device was already authed, no listener is notified at all. hasAuth differs here:
      // it still tells AliAgentImpl about the connection.
      if (firstTime.isEmpty()) return;
      isAuthSuccess = true;
      // AliAgentImpl is notified before all other callbacks.
      for (BluetoothDeviceBean b : firstTime) {
         for (IConnectCallback callback : mConnectCallbacks) {
            // Matched by the simple class name string, so renaming that class, or a listener
            // subclass with another simple name, changes who is notified first.
            if (callback.getClass().getSimpleName().equals("AliAgentImpl")) {
               Logger.i(TAG, "IConnectCallback ==> AliAgentImpl--" + callback.getClass().getSimpleName());
               callback.onIotConnected(b);
               callback.onAuthentication(b);
            }
         }
      }
      // Second pass: all other listeners, in registration order, for each newly authed device.
      for (BluetoothDeviceBean b : firstTime) {
         for (IConnectCallback callback : mConnectCallbacks) {
            Logger.i(TAG, "IConnectCallback ==> " + callback.getClass().getSimpleName());
            if (!callback.getClass().getSimpleName().equals("AliAgentImpl")) {
               callback.onIotConnected(b);
               callback.onAuthentication(b);
            }
         }
      }
   }

   @Override
   public String getBusinessSign() {
      // Never returns null; an unset sign is reported as an empty string.
      return businessSign == null ? "" : businessSign;
   }

   // The auth info held now: token, its expiry, the business sign and the timestamp it signs.
   AuthInfoRes currentAuthInfo() {
      AuthInfoRes authInfoRes = new AuthInfoRes();
      authInfoRes.setExpireTime(expireTime);
      authInfoRes.setToken(token);
      authInfoRes.setAppId(appId);
      authInfoRes.setProductKey(AuthApiImpl.productKey);
      authInfoRes.setDeviceName(deviceName);
      authInfoRes.setBusinessSign(getBusinessSign());
      authInfoRes.setTimestamp(AliAgentImpl.sGetSignTimestamp);
      authInfoRes.setSignMethod("hmacsha256");
      return authInfoRes;
   }

   // All connected devices whose deviceName matches.
   private List<BluetoothDeviceBean> getDevicesWithDeviceName(String deviceName) {
      // A null name matches nothing, and null entries in the connected list are skipped.
      List<BluetoothDeviceBean> matched = new ArrayList<>();
      if (deviceName == null) return matched;
      for (BluetoothDeviceBean d : ConnectedDeviceManager.getInstance().getDeviceList()) {
         if (d != null && deviceName.equals(d.getDeviceName())) matched.add(d);
      }
      return matched;
   }

   /**
    * Puts a cached or otherwise known auth state back into the static fields, registers the device
    * as connected and notifies listeners, all without contacting the cloud.
    */
   public void hasAuth(BluetoothDeviceBean bluetoothDeviceBean, String productKey, String deviceName, String deviceSecret, long expiretime, String sign, String token, String signTimestamp, String appId) {
      AuthApiImpl.productKey = productKey;
      AuthApiImpl.deviceName = deviceName;
      AuthApiImpl.deviceSecret = deviceSecret;
      AuthApiImpl.expireTime = expiretime;
      AuthApiImpl.businessSign = sign;
      AuthApiImpl.token = token;
      AuthApiImpl.appId = appId;
      AliAgentImpl.sGetSignTimestamp = signTimestamp;
      Logger.i(TAG, "hasAuth");
      ConnectedDeviceManager.getInstance().addDevice(bluetoothDeviceBean);
      // An update waiting on this connect gets the restored auth info (renewed first if it has expired).
      IAuthInfoUpdateCallback updateCallback = authInfoUpdateCallback;
      authInfoUpdateCallback = null;
      // When reached from doConnect the restored expiry is at least 8 hours ahead, so updateToken
      // reports success at once.
      if (updateCallback != null)
         updateToken(updateCallback);

      List<BluetoothDeviceBean> devices = getDevicesWithDeviceName(deviceName);
      if (devices.isEmpty()) {
         devices = new ArrayList<>();
         devices.add(bluetoothDeviceBean);
      }

      clearAuthenticating();

      // Devices authed for the first time get the connect/auth callbacks;
      // if all were already authed, only AliAgentImpl is told about the connection.
      ArrayList<BluetoothDeviceBean> firstTime = new ArrayList<>();
      for (BluetoothDeviceBean b : devices) {
         if (markAuthedIfFirstTime(b)) firstTime.add(b);
      }
      // All devices were already authed: only AliAgentImpl gets onIotConnected, with no
      // onAuthentication.
      if (firstTime.isEmpty()) {
         for (BluetoothDeviceBean b : devices) {
            for (IConnectCallback callback : mConnectCallbacks) {
               if (callback.getClass().getSimpleName().equals("AliAgentImpl")) {
                  Logger.i(TAG, "IConnectCallback ==> AliAgentImpl--" + callback.getClass().getSimpleName());
                  callback.onIotConnected(b);
               }
            }
         }
         return;
      }

      // Unlike onSignUpdated, listeners here are notified in registration order with no
      // AliAgentImpl-first pass.
      isAuthSuccess = true;
      for (BluetoothDeviceBean b : firstTime) {
         for (IConnectCallback callback : mConnectCallbacks) {
            callback.onIotConnected(b);
            callback.onAuthentication(b);
         }
      }
   }

   @Override
   public void updateToken(IAuthInfoUpdateCallback authInfoUpdateCallback) {
      // One reading of the adjusted clock decides expiry; an expireTime of 0, as set on a device
      // switch, always counts as expired.
      long nowTime = NtpTimeSync.getAdjustedTime();
      boolean notExpired = expireTime > nowTime;
      DebugLogger.appendAndLog(new StringBuilder("updateToken() ENTER callbackNull=").append(authInfoUpdateCallback == null)
              .append(" now=").append(nowTime).append(" expireTime=").append(expireTime)
              .append(" notExpired=").append(notExpired)
              .append(" appId=").append(appId).append(" productKey=").append(productKey).append(" deviceName=").append(deviceName)
              .append(" tokenNull=").append(token == null).append(" tokenLen=").append(token == null ? -1 : token.length())
              .append(" deviceSecretEmpty=").append(TextUtils.isEmpty(deviceSecret))
              .append(" deviceSecretLen="), deviceSecret == null ? -1 : deviceSecret.length(), TAG);
      if (notExpired) {
         Logger.i(TAG, "updateToken ==> token is not expired, report it as it is");
         // The callback may be null; the not-expired path then only logs.
         if (authInfoUpdateCallback != null) {
            authInfoUpdateCallback.onUpdateSuccess(currentAuthInfo());
         }
         Logger.i(TAG, "updateToken() EXIT (not expired)");
         return;
      } else {
         Logger.i(TAG, "updateToken ==> token is expired");

         if (TextUtils.isEmpty(deviceSecret)) {
            Logger.i(TAG, "deviceSecret is empty => save callback and call deviceConnect()"
                    + " agentSdk=" + AiAgentSdk.getInstance()
                    + " agent=" + (AiAgentSdk.getInstance() != null ? AiAgentSdk.getInstance().getAgent() : null));
            // Parks the callback and reconnects the master device. The result comes later through
            // onSignUpdated, hasAuth or connectFailed, each of which consumes the parked callback.
            this.authInfoUpdateCallback = authInfoUpdateCallback;
            try {
               AiAgentSdk.getInstance().getAgent().deviceConnect(ConnectedDeviceManager.getInstance().getMasterDevice());
               Logger.i(TAG, "deviceConnect() called");
            } catch (Throwable t) {
               Logger.i(TAG, "deviceConnect() threw: " + t);
               this.authInfoUpdateCallback = null;
               if (authInfoUpdateCallback != null)
                  authInfoUpdateCallback.onUpdateFailed();
            }
            Logger.i(TAG, "updateToken() EXIT (deviceConnect path)");
            return;
         } else {
            Logger.i(TAG, "deviceSecret present => get a new token, generate businessSign and callback onUpdateSuccess");
            // One timestamp serves the token request, the signed content and sGetSignTimestamp, so
            // the sign and its reported timestamp always match.
            long timestamp = NtpTimeSync.getAdjustedTime();
            // authInfoUpdateCallback inside this anonymous class is the method parameter, which
            // shadows the field; this path never parks or clears the field.
            StarBurstAuthImpl.getInstance().getTokenInfo(productKey, deviceName, deviceSecret, "hmacsha1", timestamp, new TokenReceivedCallback() {
               @Override
               public void onTokenReceived(GetTokenResponseBean responseBean) {
                  // An empty token is routed to the failure handler, so the callback gets
                  // onUpdateFailed.
                  if (TextUtils.isEmpty(responseBean.getToken())) {
                     onTokenReceivedFailed("empty token");
                     return;
                  }
                  token = responseBean.getToken();
                  expireTime = responseBean.getExpireTime();
                  if (!TextUtils.isEmpty(responseBean.getAppId())) {
                     appId = responseBean.getAppId();
                  }
                  // Example: appId a1, token t1, productKey pk, deviceName dn, timestamp 12345
                  // gives "appId=a1&token=t1&productKey=pk&deviceName=dn&timestamp=12345". It is
                  // signed below with HMAC-SHA256 keyed by deviceSecret.
                  String content = String.format("appId=%s&token=%s&productKey=%s&deviceName=%s&timestamp=%d", appId, token, productKey, deviceName, timestamp);
                  DebugLogger.appendAndLog(new StringBuilder("sign input: timestamp=").append(timestamp)
                          .append(" signContentLen=").append(content.length())
                          .append(" sGetSignTimestamp="), AliAgentImpl.sGetSignTimestamp, TAG);
                  try {
                     businessSign = SignUtils.hmacSHA256(deviceSecret, content);
                     AliAgentImpl.sGetSignTimestamp = String.valueOf(timestamp);
                     Logger.i(TAG, "businessSign generated businessSignNull=" + (businessSign == null)
                             + " businessSignLen=" + (businessSign == null ? -1 : businessSign.length()));
                  } catch (Throwable t) {
                     Logger.i(TAG, "hmacSHA256 failed: " + t);
                     Logger.i(TAG, "updateToken() EXIT (sign failed)");
                     return;
                  }
                  AuthInfoRes authInfoRes = currentAuthInfo();
                  DebugLogger.appendAndLog(new StringBuilder("authInfoRes prepared: expireTime=").append(authInfoRes.getExpireTime())
                          .append(" tokenNull=").append(authInfoRes.getToken() == null)
                          .append(" tokenLen=").append(authInfoRes.getToken() == null ? -1 : authInfoRes.getToken().length())
                          .append(" appId=").append(authInfoRes.getAppId())
                          .append(" productKey=").append(authInfoRes.getProductKey())
                          .append(" deviceName=").append(authInfoRes.getDeviceName())
                          .append(" businessSignNull=").append(authInfoRes.getBusinessSign() == null)
                          .append(" businessSignLen="), authInfoRes.getBusinessSign() == null ? -1 : authInfoRes.getBusinessSign().length(), TAG);
                  // Exceptions from the callback are caught, so the cache write below still runs.
                  if (authInfoUpdateCallback != null) {
                     Logger.i(TAG, "invoke callback.onUpdateSuccess(authInfoRes)");
                     try {
                        authInfoUpdateCallback.onUpdateSuccess(authInfoRes);
                        Logger.i(TAG, "callback.onUpdateSuccess done");
                     } catch (Throwable t) {
                        Logger.i(TAG, "callback.onUpdateSuccess threw: " + t);
                     }
                  } else {
                     Logger.i(TAG, "callback is null, skip onUpdateSuccess");
                  }

                  // Same fields and encryption as in onSignUpdated, so a later doConnect can
                  // restore this renewed token.
                  AuthCache authCache = new AuthCache();
                  authCache.setDs(AuthApiImpl.deviceSecret);
                  authCache.setExpiretime(expireTime);
                  authCache.setToken(token);
                  authCache.setAppId(appId);
                  authCache.setSign2(businessSign);
                  authCache.setTimestamp2(AliAgentImpl.sGetSignTimestamp);
                  String value = JsonUtils.toJson(authCache);
                  Logger.i(TAG, "authCache json ready: valueNull=" + (value == null)
                          + " valueLen=" + (value == null ? -1 : value.length()));
                  String spKey = productKey + "###" + deviceName;
                  DebugLogger.concatAndLog("save cache start: spKey=", spKey, TAG);
                  try {
                     MessageDigest md5 = MessageDigest.getInstance("MD5");
                     md5.update(productKey.getBytes());
                     byte[] md5Bytes = md5.digest();
                     Logger.i(TAG, "md5(productKey) generated: keyLen=" + (md5Bytes == null ? -1 : md5Bytes.length));

                     byte[] saveValue = AesCbcTools.encodeByCBC(md5Bytes, md5Bytes, value.getBytes());
                     String saveValueHex = ByteTools.byteArrToHex(saveValue);
                     Logger.i(TAG, "aes encode done: saveValueLen=" + (saveValue == null ? -1 : saveValue.length)
                             + " hexLen=" + (saveValueHex == null ? -1 : saveValueHex.length()));
                     KeyValueCache.getInstance().putString(spKey, saveValueHex);
                     Logger.i(TAG, "save cache success");
                  } catch (Exception e) {
                     e.printStackTrace();
                     ErrorLogger.logException(e, new StringBuilder("save cache failed: "), TAG);
                  }
                  Logger.i(TAG, "updateToken() EXIT");
               }

               @Override
               public void onTokenReceivedFailed(String error) {
                  Logger.i(TAG, "updateToken() EXIT (token failed: " + error + ")");
                  if (authInfoUpdateCallback != null)
                     authInfoUpdateCallback.onUpdateFailed();
               }
            });
         }
      }
   }
}
