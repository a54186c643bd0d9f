/*
 * Runs a payment SDK's pre-reading sequence against the server, and keeps what comes back in
 * CacheHelper stores, encoded local files, UserCredentialStore and ProfileStore. The sequence is:
 * a device init handshake if needed, then a session, an optional config fetch, register or
 * authenticate, end the session, and fetch app pricing. initPreRead must run first, because it
 * sets the context, mPayContext and the three caches that every other instance method uses. The
 * static PreReadFlag and PayContext.pricingState are shared with callers: each failed step sets
 * the flag to fail, and waitPricingFinish polls pricingState. showMainDialog later reads the
 * cached wares data back, checks its digest against the saved encrypted one, and fills the current
 * user info.
 */
package com.fentenix.pay.mobile.iapppaysecservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.fentenix.pay.api.android.PayConnect;
import com.fentenix.pay.mobile.iapppaysecservice.net.NetworkManager;
import com.fentenix.pay.mobile.iapppaysecservice.order.PayContext;
import com.fentenix.pay.mobile.iapppaysecservice.promo.config.PromoConfig;
import com.fentenix.pay.mobile.iapppaysecservice.res2jar.resource.CacheHelper;
import com.fentenix.pay.mobile.iapppaysecservice.res2jar.resource.DeviceKeyInfo;
import com.fentenix.pay.mobile.iapppaysecservice.res2jar.resource.KeyInfo;
import com.fentenix.pay.mobile.iapppaysecservice.res2jar.resource.ResourceLoader;
import com.fentenix.pay.mobile.iapppaysecservice.utils.DesProxy;
import com.fentenix.pay.mobile.iapppaysecservice.utils.ProfileStore;
import com.fentenix.pay.mobile.iapppaysecservice.utils.RandomUtils;
import com.fentenix.pay.mobile.iapppaysecservice.utils.StringUtils;
import com.fentenix.pay.mobile.iapppaysecservice.utils.UserCredentialStore;
import com.fentenix.pay.mobile.protocol.bean.ChargeInfo;
import com.fentenix.pay.mobile.protocol.bean.ClientInfoRequest;
import com.fentenix.pay.mobile.protocol.bean.WaresInfo;
import com.fentenix.pay.mobile.protocol.bean.WaresItem;
import com.fentenix.pay.mobile.protocol.request.ActivityRequest;
import com.fentenix.pay.mobile.protocol.request.AuthRequest;
import com.fentenix.pay.mobile.protocol.request.BaseRequest;
import com.fentenix.pay.mobile.protocol.request.CardConfigRequest;
import com.fentenix.pay.mobile.protocol.request.ConfigQueryRequest;
import com.fentenix.pay.mobile.protocol.request.ConfigRequest;
import com.fentenix.pay.mobile.protocol.request.EndSessionRequest;
import com.fentenix.pay.mobile.protocol.request.InitRequest;
import com.fentenix.pay.mobile.protocol.request.ItemRequest;
import com.fentenix.pay.mobile.protocol.request.OrderRequest;
import com.fentenix.pay.mobile.protocol.request.PaymentRequest;
import com.fentenix.pay.mobile.protocol.request.PricingDetailRequest;
import com.fentenix.pay.mobile.protocol.request.PricingRequest;
import com.fentenix.pay.mobile.protocol.request.ProfileQueryRequest;
import com.fentenix.pay.mobile.protocol.request.ProfileRequest;
import com.fentenix.pay.mobile.protocol.request.ProfileUpdateRequest;
import com.fentenix.pay.mobile.protocol.request.RegisterRequest;
import com.fentenix.pay.mobile.protocol.request.SaleInfoRequest;
import com.fentenix.pay.mobile.protocol.request.SaleRequest;
import com.fentenix.pay.mobile.protocol.request.SessionRequest;
import com.fentenix.pay.mobile.protocol.response.AuthResponse;
import com.fentenix.pay.mobile.protocol.response.ConfigResponse;
import com.fentenix.pay.mobile.protocol.response.InitResponse;
import com.fentenix.pay.mobile.protocol.response.PricingDetailResponse;
import com.fentenix.pay.mobile.protocol.response.PricingResponse;
import com.fentenix.pay.mobile.protocol.response.RegisterResponse;
import com.fentenix.pay.mobile.protocol.response.SessionResponse;
import com.fentenix.pay.statistics.EventReporter;

import sdk.common.util.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usually reached through getInstance, so the static flag and the single cached instance are
 * shared by every caller in the process.
 */
public class PreReading {
    /**
     * Key for the key sequence number in mWaresInfoHelper. saveEncWaresInfo writes it and
     * checkWaresInfoValid reads it, defaulting to -1 when nothing has been saved.
     */
    public static final String WARESINFO_KEYSEQ = "waresinfo_keyseq";
    /**
     * Key for the lowercased encrypted digest of the waresinfo file, stored beside the sequence
     * that encrypted it.
     */
    public static final String WARESINFO_ENCVALUE = "waresinfo_encvalue";

    /**
     * Starting value of PreReadFlag, set in the static block before any pre-read runs.
     */
    public static final int READ_FLAG_INIT = 0;

    /**
     * Set by initPreRead when the network is available. While the flag holds this value, auth and
     * register go on to endSession and appPricing instead of detailed pricing.
     */
    public static final int READ_FLAG_BG_EXECUTE = 1;

    /**
     * Set by every failed network step and when the network is unavailable. Each such path also
     * calls statictiscManager with waresId.
     */
    public static final int READ_FLAG_FAIL = 2;

    /**
     * Set only at the end of a fully successful appPricing. freshJsonPackage and waitPricingFinish
     * do nothing until the flag reaches this value.
     */
    public static final int READ_FLAG_SUCCESS = 3;

    /**
     * Static, so one value covers the whole process and is read by the static freshJsonPackage and
     * waitPricingFinish.
     */
    public static int PreReadFlag;
    private Context context;
    /**
     * Default store built from the application context. It holds CfgVersion, the config entries,
     * client_version, local_cache_flag and lead_reg_time, and several paths clear it.
     */
    public CacheHelper mHelper;
    /**
     * The "pay_tmpkeyfile" store. It holds the server user_id and the encrypted response and mode
     * keys that pricing stores.
     */
    public CacheHelper mTmpHelper;
    /**
     * The "encode_waresinfo" store, used only for the key sequence and encrypted digest of the
     * cached waresinfo file.
     */
    public CacheHelper mWaresInfoHelper;
    /**
     * begSession sets 2 when the stored DC token matches the device and 1 otherwise. A value of 2
     * makes dealSessionResp authenticate even when the session returned no user id.
     */
    public int mUnknownUser;
    public ProgressDialog m_pDialog;
    public Handler pHandler;
    public Runnable pRunnable;
    public String acid;
    /**
     * Set true by begSession when no valid token exists. appPricing then skips reading the cached
     * PriceVersion, so the pricing request carries version 0.
     */
    public boolean isDcValid;
    /**
     * Sent in the PricingRequest and passed to statictiscManager on every terminal outcome.
     */
    private String waresId;

    /**
     * Bound in initPreRead to AppHolder's PayContext. Its activity, randomKey and tokenId are read
     * throughout.
     */
    PayContext mPayContext;
    public static PreReading mPreReading;

    /**
     * UserId and TokenId are copied from the session response. CfgVersion holds the version that
     * getConfig sends and stores.
     */
    private String UserId;
    private String TokenId;
    private String CfgVersion;

    static {
        PreReadFlag = READ_FLAG_INIT;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the first construction must happen on
     * a thread that has one. pRunnable is built once and reused by preRead_State_1.
     */
    public PreReading(String s) {
        acid = "";
        isDcValid = false;
        pHandler = new Handler();
        pRunnable = new PreReadRunnable(this);
        waresId = s;
    }

    /**
     * The argument is used only when the instance is first created. Later calls return the
     * existing instance with its original waresId.
     */
    public static PreReading getInstance(String s) {
        if (mPreReading == null) {
            mPreReading = new PreReading(s);
        }
        return mPreReading;
    }

    /**
     * Returns true when mHelper holds the marker that dealSessionResp writes. A missing marker
     * makes dealSessionResp clear mHelper once and then write it, so the first session after a
     * wipe starts from an empty cache.
     */
    private boolean isKeySeqChanged() {
        String s;
        s = mHelper.getString("local_cache_flag", "");
        if ("local_cache_flag".equals(s)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When CommonUtils.isLegal is false, this first performs the init handshake and saves the
     * returned credentials. In background mode it then skips straight to appPricing if both a
     * matching DC token and a cached CfgVersion exist, and opens a session otherwise. In
     * foreground mode it opens a session only when pricingState is 1. userAuth calls it again
     * after clearing credentials, which re-runs the same choice.
     */
    public void init() {
        boolean flag = CommonUtils.isLegal();
        String s7 = new StringBuilder("isLelagal = ").append(flag).toString();

        if (!flag) {
            int i = DesProxy.getKeyVersion();
            String s1 = CommonUtils.getImei(mPayContext.activity);
            KeyInfo keyinfo = DesProxy.getKeyRange();
            int j = keyinfo.getKeyStart();
            int k = keyinfo.getKeyEnd();
            DeviceKeyInfo devicekeyinfo = DesProxy.getDeviceKey();
            String s2 = devicekeyinfo.getKeyCode();
            String s3 = devicekeyinfo.getKeyValue();

            // Sends the key version, IMEI, key range bounds and device key code and value. The
            // same SDK version string is sent in PricingRequest and ClientInfoRequest.
            InitRequest initrequest = new InitRequest(s1, i, j, k, s2, s3, "AndroidPlug_3.2.50");
            NetworkManager.getInstance();
            InitResponse initresponse = NetworkManager.requestInit(context, initrequest);

            // A null response counts as failure. Moving pricingState from 1 to 2 makes a blocked
            // waitPricingFinish return false instead of waiting out its 20 polls.
            if (initresponse == null) {
                PreReadFlag = 2;
                PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);

                if (AppHolder.getInstance().getPayContext().pricingState == 1) {
                    AppHolder.getInstance().getPayContext().pricingState = 2;
                }
                return;
            }

            // The device is marked legal only after a response arrives, so a failed handshake is
            // repeated on the next init.
            CommonUtils.setLegal(mPayContext.activity);

            // These values must be saved before begSession runs, because begSession reads appId
            // and appKey from the store to encrypt the session's random key.
            int keySeq = DesProxy.getKeySeq();
            UserCredentialStore.getInstance().setKeySeq(keySeq);
            UserCredentialStore.getInstance().setDeviceKeyId(devicekeyinfo.getKeyId());
            UserCredentialStore.getInstance().setDeviceKeyValue(devicekeyinfo.getKeyValue());
            UserCredentialStore.getInstance().setAppId(initresponse.appId);
            UserCredentialStore.getInstance().setAppKey(initresponse.appKey);
            UserCredentialStore.getInstance().save(mPayContext.activity);

            // In background mode, a cached token and config let the flow skip session, auth and
            // end-session and go directly to app pricing.
            if (PreReadFlag == 1) {
                if (!(checkUserDCValid(context) && checkConfigValid(context))) {
                    begSession();
                } else {
                    appPricing();
                }
            } else {
                if (AppHolder.getInstance().getPayContext().pricingState == 1) {
                    begSession();
                }
            }
        } else if (PreReadFlag == 1) {
            if (!(checkUserDCValid(context) && checkConfigValid(context))) {
                begSession();
            } else {
                appPricing();
            }
        } else {
            if (AppHolder.getInstance().getPayContext().pricingState == 1) {
                begSession();
            }
        }
    }

    /**
     * Reads the default CacheHelper store that getConfig writes through mHelper. A missing or
     * empty CfgVersion means the config must be fetched again.
     */
    private boolean checkConfigValid(Context context) {
        CacheHelper cacheHelper = new CacheHelper(context);
        String s = cacheHelper.getString("CfgVersion", "");
        return !(TextUtils.isEmpty(s));
    }

    /**
     * Fetches wares pricing and caches the result. It sends the cached PriceVersion: 0 when there
     * is no file, the JSON cannot be parsed, the field is missing, or isDcValid is set. If the
     * server's version differs, the waresinfo file and its encrypted digest are rewritten. For
     * example, cached 5 with server 6 rewrites the file, while server 5 keeps it. The activity
     * list is rewritten only when activityNum is positive. Success is recorded only if every step
     * completes.
     */
    public void appPricing() {

        int PriceVersion = 0;
        String Waresinfo = CommonUtils.readFile(context, "waresinfo");// 从本地文件读取商品信息
        if (!TextUtils.isEmpty(Waresinfo)) {
            if (!isDcValid) {
                String tmpWaresinfo = CommonUtils.decode(Waresinfo);
                try {
                    JSONObject jsonObject = new JSONObject(tmpWaresinfo);
                    if (!jsonObject.isNull("PriceVersion")) { // 获得每个商品版本信息
                        PriceVersion = jsonObject.getInt("PriceVersion"); // 商品版本号
                    }
                } catch (JSONException e) {
                }
            }
        }

        // Sends the IMSI if present, otherwise the SIM serial, otherwise an empty string.
        String waresType = "";
        if (!TextUtils.isEmpty(CommonUtils.getImsi(mPayContext.activity))) {
            waresType = CommonUtils.getImsi(mPayContext.activity);
        } else if (!TextUtils.isEmpty(CommonUtils.getSimSerial(mPayContext.activity))) {
            waresType = CommonUtils.getSimSerial(mPayContext.activity);
        }
        PricingRequest pricingrequest = new PricingRequest(waresId, PriceVersion, waresType, "AndroidPlug_3.2.50");
        NetworkManager.getInstance();
        PricingResponse pricingResponse = NetworkManager
                .requestAppPricing(mPayContext.activity, pricingrequest);

        if (pricingResponse == null) {
            PreReadFlag = READ_FLAG_FAIL;
            PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);
            return;
        }

        try {
            if (PriceVersion != pricingResponse.priceVersion) {
                // Clears the old cache before the new wares data is written, so stale entries do
                // not remain alongside it.
                CommonUtils.clearCache(context);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("PriceVersion", pricingResponse.priceVersion);
                jsonObject.put("Waresinfo",
                        pricingResponse.json.getJSONArray("Waresinfo"));

                String decodeStr = jsonObject.toString();
                if (decodeStr != null) {
                    // Line breaks are stripped before writing, and the digest is taken over this
                    // same string. showMainDialog digests the file content it reads back, so the
                    // two must match exactly.
                    String encodeStr = CommonUtils.encode(decodeStr).replace("\r\n", "");
                    CommonUtils.writeFile(encodeStr, "waresinfo", context);
                    // Without a saved digest, showMainDialog would reject the new file, so the
                    // whole pre-read is treated as failed.
                    if (!saveEncWaresInfo(DesProxy.digest(encodeStr))) {
                        PreReadFlag = READ_FLAG_FAIL;
                        PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);
                        return;
                    }
                }
            }

            // When activityNum is 0 or less, the previously written activitylist file is left as
            // it is.
            if (pricingResponse.activityNum > 0) {
                File dir = context.getDir("activitylist", Context.MODE_PRIVATE);
                if (dir != null && dir.exists()) {
                    dir.delete();
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ActivityNum", pricingResponse.activityNum);
                jsonObject.put("ActivityList",
                        pricingResponse.json.getJSONArray("ActivityList"));

                String decodeStr = jsonObject.toString();
                if (decodeStr != null) {
                    String encodeStr = CommonUtils.encode(decodeStr).replace("\r\n", "");
                    CommonUtils.writeFile(encodeStr, "activitylist", context);
                }
            }
        } catch (JSONException e) {
            PreReadFlag = READ_FLAG_FAIL;
            PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);
            return;
        }
        // Only this line and the one after it report success.
        PreReadFlag = READ_FLAG_SUCCESS;
        PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);
    }

    /*后台数据读取动画*/
    public void preRead_State_1() {
        ResourceLoader.init((Context) mPayContext.activity);
        String s = ResourceLoader.getString("pay_networking", new Object[0]);
        updateContext(s);
        pHandler.postDelayed(pRunnable, 1000L);
    }

    /**
     * Resets the per-payment fields on PayContext, loads stored credentials and acid, and creates
     * the three caches. With network available, it sets the background flag, starts PreReadThread
     * and then runs init() on the calling thread. Without network, it fails at once.
     */
    public void initPreRead(Activity activity) {
        isDcValid = false;
        context = activity.getApplicationContext();

        mPayContext = AppHolder.getInstance().getPayContext();
        mPayContext.activity = activity;
        mPayContext.leadRegistered = false;
        mPayContext.userKey = "";
        mPayContext.amount = 0;
        mPayContext.randomKey = "";

        UserCredentialStore.getInstance().init(activity);

        // A null acid is stored as an empty string, so AppHolder and the event report always
        // receive a non-null value.
        acid = PayContext.getAcid((Context) activity);
        if (acid == null) {
            acid = "";
        }
        AppHolder.getInstance().setAcid(acid);

        mHelper = new CacheHelper(context);
        mTmpHelper = new CacheHelper(mPayContext.activity, "pay_tmpkeyfile");
        mWaresInfoHelper = new CacheHelper(mPayContext.activity, "encode_waresinfo");

        if (CommonUtils.isNetworkAvailable(context)) {
            PreReadFlag = READ_FLAG_BG_EXECUTE;

            String oldVersion = mHelper.getString("client_version", "");
            // client_version is written only by getConfig after a non-empty config map. A cache
            // left by another client version, or one never completed, is wiped before reuse.
            if (!"3.2.50".equals(oldVersion)) {
                mHelper.clear();
            }
            new PreReadThread(this).start();
            init();
        } else {
            // No network means no request is attempted. The failure is reported immediately with
            // the current waresId.
            PreReadFlag = READ_FLAG_FAIL;
            PayConnect.getInstance(activity).statictiscManager(waresId);
        }
    }

    // Once pre-reading has succeeded, stamps the token id and the transaction id on outgoing requests
    public static void freshJsonPackage(BaseRequest request) {
        // Requests built before success keep whatever token and transaction ids they already
        // carry.
        if (PreReadFlag != READ_FLAG_SUCCESS)
            return;

        // Command ids 1 and 769 keep their own tokenId. Every other command receives the session
        // token that dealSessionResp stored.
        if (1 != request.commandId && 769 != request.commandId) {
            request.tokenId = AppHolder.getInstance().getPayContext().tokenId;
        }

        // Each branch casts to the request subclass for its command id, so a request whose class
        // does not match its id throws ClassCastException. The branches fill transId only when it
        // is empty, and they read userInfo, which showMainDialog sets to null when an item lookup
        // fails.
        if (513 == request.commandId) {
            ProfileRequest profilerequest = (ProfileRequest) request;
            if (TextUtils.isEmpty(profilerequest.transId))
                profilerequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (272 == request.commandId) {
            ProfileQueryRequest profilequeryrequest = (ProfileQueryRequest) request;
            if (TextUtils.isEmpty(profilequeryrequest.transId))
                profilequeryrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (533 == request.commandId) {
            ProfileUpdateRequest profileupdaterequest = (ProfileUpdateRequest) request;
            if (TextUtils.isEmpty(profileupdaterequest.transId))
                profileupdaterequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (533 == request.commandId) {
            ProfileUpdateRequest profileupdaterequest = (ProfileUpdateRequest) request;
            if (TextUtils.isEmpty(profileupdaterequest.transId))
                profileupdaterequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (534 == request.commandId) {
            ConfigQueryRequest configqueryrequest = (ConfigQueryRequest) request;
            if (TextUtils.isEmpty(configqueryrequest.transId))
                configqueryrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (536 == request.commandId) {
            CardConfigRequest cardconfigrequest = (CardConfigRequest) request;
            if (TextUtils.isEmpty(cardconfigrequest.transId))
                cardconfigrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (537 == request.commandId) {
            OrderRequest orderrequest = (OrderRequest) request;
            if (TextUtils.isEmpty(orderrequest.transId))
                orderrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (544 == request.commandId) {
            SaleInfoRequest saleinforequest = (SaleInfoRequest) request;
            if (TextUtils.isEmpty(saleinforequest.transId))
                saleinforequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (545 == request.commandId) {
            PaymentRequest paymentrequest = (PaymentRequest) request;
            if (TextUtils.isEmpty(paymentrequest.transId))
                paymentrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (546 == request.commandId) {
            SaleRequest salerequest = (SaleRequest) request;
            if (TextUtils.isEmpty(salerequest.transId))
                salerequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (548 == request.commandId) {
            ItemRequest itemrequest = (ItemRequest) request;
            if (TextUtils.isEmpty(itemrequest.transId))
                itemrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
        } else if (547 == request.commandId) {
            ActivityRequest activityrequest = (ActivityRequest) request;
            // With transIdOnly set, the plain transaction id is used. Otherwise the first charge's
            // id is appended to it: for example, transId "T1" with chargeId "C9" gives "T1C9".
            // That path needs chargeList to have at least one entry.
            if (PromoConfig.transIdOnly) {
                if (TextUtils.isEmpty(activityrequest.transId))
                    activityrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId;
            } else {
                if (TextUtils.isEmpty(activityrequest.transId))
                    activityrequest.transId = AppHolder.getInstance().getPayContext().userInfo.transId +
                            ((ChargeInfo) (AppHolder.getInstance().getPayContext().userInfo.chargeList.get(0))).chargeId;
            }
        }
    }

    /**
     * Opens a session with the random key encrypted under the stored appId and appKey. A valid DC
     * token sends token state 3. Otherwise the token and caches are wiped and the encrypted IMSI
     * is sent with token state 4. The response is handed to dealSessionResp, and a null response
     * fails the pre-read.
     */
    private void begSession() {
        // A fresh key is needed first, because encryptKey here and every later encrypt or decrypt
        // in auth, register and pricing use mPayContext.randomKey.
        genRandomKey();

        SessionRequest sReq = new SessionRequest();
        String imei = CommonUtils.getImei(mPayContext.activity);
        sReq.setImei(imei);

        String appId = UserCredentialStore.getInstance().getAppId();
        String appKey = UserCredentialStore.getInstance().getAppKey();

        String encry = DesProxy.encryptKey(mPayContext.randomKey, appId, appKey);

        sReq.setEncryptedKey(encry);

        ClientInfoRequest clientInfo = new ClientInfoRequest();

        if (checkUserDCValid(context)) {
            sReq.setTokenState(3);
            mUnknownUser = 2; // valid
        } else {
            // Clears the stored token, the default cache and the file cache, so this user is
            // treated as unknown and the next app pricing refetches the wares data.
            UserCredentialStore.getInstance().setDcToken("");
            UserCredentialStore.getInstance().save(mPayContext.activity);
            mHelper.clear();

            isDcValid = true;

            CommonUtils.clearCache(mPayContext.activity);

            // Devices without an IMSI send the literal "NOIMSI", encrypted the same way as a real
            // IMSI.
            if (TextUtils.isEmpty(CommonUtils.getImsi(mPayContext.activity))) {
                clientInfo.setEncryptedImsi(DesProxy.encrypt("NOIMSI", mPayContext.randomKey));
            } else {
                clientInfo.setEncryptedImsi(DesProxy.encrypt(CommonUtils.getImsi(mPayContext.activity), mPayContext.randomKey));
            }
            sReq.setTokenState(4);
            mUnknownUser = 1;
        }

        clientInfo.setOsType("2");
        clientInfo.setSource("0");
        clientInfo.setSdkVersion("AndroidPlug_3.2.50");

        sReq.setClientInfo(clientInfo);

        NetworkManager.getInstance();

        SessionResponse sessionResponse = NetworkManager
                .requestSession(mPayContext.activity, sReq);

        if (null == sessionResponse) {
            PreReadFlag = READ_FLAG_FAIL;
            PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);

            if (AppHolder.getInstance().getPayContext().pricingState == 1) {
                AppHolder.getInstance().getPayContext().pricingState = 2;
            }

            return;
        }

        dealSessionResp(sessionResponse);

    }

    /**
     * Stores the session's user and token ids; the token is what freshJsonPackage stamps later.
     * Config is fetched when the server's CfgVersion is non-empty and differs from the cached one,
     * which defaults to "1.0". For example, cached "1.0" with server "1.2" fetches config for
     * "1.2", while an empty server value skips the fetch. The flow then registers or
     * authenticates.
     */
    private void dealSessionResp(SessionResponse sessionResponse) {

        UserId = sessionResponse.getUserId();
        TokenId = sessionResponse.getTokenId();

        mPayContext.tokenId = TokenId;

        if (!TextUtils.isEmpty(UserId)) {
            mTmpHelper.putString("user_id", UserId);
        }


        // The marker is absent after any mHelper.clear(), so this clears once more and writes the
        // marker. That also removes CfgVersion, so the lookup below returns its default.
        if (!isKeySeqChanged()) {

            mHelper.clear();
            mHelper.putString("local_cache_flag", "local_cache_flag");
        }


        String cfg = sessionResponse.getCfgVersion();
        String oldCfg = "1.0";
        // If reading the cache throws, the default "1.0" is kept.
        try {
            oldCfg = mHelper.getString("CfgVersion", "1.0");
        } catch (Exception e) {
        }

        CfgVersion = oldCfg;
        if (CfgVersion == null)
            CfgVersion = "0.0";

        if (!CfgVersion.equals(cfg) && !TextUtils.isEmpty(cfg)) {
            CfgVersion = sessionResponse.getCfgVersion();

            // A failed getConfig sets the fail flag, but control still continues to register or
            // auth below.
            getConfig();
        }

        // Registration happens only when the session returned no user id and the stored token was
        // not valid. Otherwise the client authenticates.
        if (TextUtils.isEmpty(UserId) && 2 != mUnknownUser) {
            userRegister();
        } else {

            userAuth();
        }

    }

    /**
     * Returns false when no sequence is stored (the -1 default) or when decryption yields nothing.
     * The comparison ignores case because saveEncWaresInfo stores the value lowercased.
     */
    private boolean checkWaresInfoValid(String digest) {
        boolean flag = false;
        int keyseq = mWaresInfoHelper.getInt(WARESINFO_KEYSEQ, -1);
        String encValue = mWaresInfoHelper.getString(WARESINFO_ENCVALUE, "");
        if (keyseq != -1) {
            String savedDigest = DesProxy.decryptBySeq(encValue, keyseq);
            if (!StringUtils.isEmpty(savedDigest) && savedDigest.equalsIgnoreCase(digest))
                flag = true;
        }
        return flag;
    }

    // 保存本地waresinfo的验证
    private boolean saveEncWaresInfo(String digest) {
        // The old entry is cleared first, so a save that returns early leaves no digest, and
        // checkWaresInfoValid then reports the file as invalid.
        boolean saved = false;
        mWaresInfoHelper.clear();
        int keyseq = DesProxy.getKeySeq();
        KeyInfo keyinfo;
        // If reading the key range throws, nothing is saved and the caller treats the pre-read as
        // failed.
        try {
            keyinfo = DesProxy.getKeyRange();
            int keyEnd = keyinfo.getKeyEnd();
            if (keyseq < keyinfo.getKeyStart() && keyseq > keyEnd)
                return saved;
        } catch (Exception e) {
            return saved;
        }

        // The sequence number is stored beside the value so that checkWaresInfoValid can decrypt
        // with the same key.
        String encValue = DesProxy.encryptBySeq(digest, keyseq);
        if (!StringUtils.isEmpty(encValue)) {
            mWaresInfoHelper.putInt(WARESINFO_KEYSEQ, keyseq);
            mWaresInfoHelper.putString(WARESINFO_ENCVALUE, encValue.toLowerCase());
            saved = true;
        }

        return saved;
    }

    /** 用户校验用DC token认证 **/
    public boolean checkUserDCValid(Context context) {
        boolean valid = false;
        String dcTokenstr = "";
        int i;
        try {
            dcTokenstr = UserCredentialStore.getInstance().getDcToken();
        } catch (Exception e) {
            return valid;
        }

        if (!TextUtils.isEmpty(dcTokenstr)) {
            String[] str = dcTokenstr.split("\\|");
            i = str.length;
            switch (i) {
                case 2:  // imei|dc token
                    if (TextUtils.isEmpty(CommonUtils.getImsi(context))) {
                        String temp = CommonUtils.getImei(context);
                        if (temp.equals(str[0])) {
                            valid = true;
                        }
                    }
                    break;

                case 3: // imei|imsi|dc token
                    if (!TextUtils.isEmpty(CommonUtils.getImsi(context))) {
                        String temp = CommonUtils.getImsi(context);
                        String temp1 = CommonUtils.getImei(context);
                        if (str[0].equals(temp1) && str[1].equals(temp)) {
                            valid = true;
                        }
                    }
                    break;
            }
        }

        return valid;
    }

    /**
     * Replaces the session key on every begSession. pricing and the auth and register decryption
     * all use the key from the latest session.
     */
    public void genRandomKey() {
        mPayContext.randomKey = RandomUtils.randomString(24, 24);
    }

    /**
     * Sends CfgVersion, which dealSessionResp has already set to the server's value. On success
     * the version is saved first, then each config entry is copied into mHelper, overwriting
     * entries with the same key. client_version is stamped only when the map has entries.
     */
    private void getConfig() {
        ConfigRequest confReq = new ConfigRequest();
        confReq.setCfgVersion(CfgVersion);

        NetworkManager.getInstance();
        ConfigResponse cfgRsp = NetworkManager.requestConfig(mPayContext.activity,
                confReq);
        // Failure leaves the stored CfgVersion unchanged, so the next session compares against the
        // old value and fetches again.
        if (null == cfgRsp) {
            PreReadFlag = READ_FLAG_FAIL;
            PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);

            if (AppHolder.getInstance().getPayContext().pricingState == 1) {

                AppHolder.getInstance().getPayContext().pricingState = 2;
            }

            return;
        }

        mHelper.putString("CfgVersion", CfgVersion);

        Map<String, String> config = cfgRsp.getConfigMap();

        if (config != null && config.size() > 0) {
            Iterator<Entry<String, String>> iter = config.entrySet().iterator();

            while (iter.hasNext()) {
                Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String val = entry.getValue();
                mHelper.putString(key, val);
            }

            mHelper.putString("client_version", "3.2.50");
        }
    }

    /**
     * Authenticates with type 5 and the DC part of the stored token encrypted with the random key,
     * or with type 8 and the cached user_id when no token exists. Return codes 15 and 102 wipe
     * credentials and restart init. On success it may store a new token, records the
     * lead-registration flag, amount and user key in ProfileStore, and then ends the session or
     * runs detailed pricing.
     */
    private void userAuth() {
        AuthRequest authReq = new AuthRequest();

        String lastDc = "";
        try {
            lastDc = UserCredentialStore.getInstance().getDcToken();
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(lastDc)) {

            // The DC value is always the last field: the second of two or the third of three. For
            // any other part count, dc stays null.
            String[] dcs = lastDc.split("\\|");
            String dc = null;

            if (2 == dcs.length) {
                dc = dcs[1];
            } else if (3 == dcs.length) {
                dc = dcs[2];
            }

            authReq.setAuthType(5);
            authReq.setAuthValue(DesProxy.encrypt(dc, mPayContext.randomKey));
        } else {
            authReq.setAuthType(8);
            String authId = "";
            try {
                authId = mTmpHelper.getString("user_id", "");
            } catch (Exception e) {
            }

            authReq.setAuthValue(authId);
        }

        NetworkManager.getInstance();

        AuthResponse authResponse = NetworkManager.requestAuth(
                mPayContext.activity, authReq);

        if (null == authResponse) {
            PreReadFlag = READ_FLAG_FAIL;

            PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);

            if (AppHolder.getInstance().getPayContext().pricingState == 1) {

                AppHolder.getInstance().getPayContext().pricingState = 2;
            }

            return;
        }

        // These two codes make the stored identity unusable. Credentials are cleared both in
        // memory and on disk before init runs the flow again.
        if (15 == authResponse.getRetCode() || 102 == authResponse.getRetCode()) {
            UserCredentialStore.getInstance().clear();
            UserCredentialStore.getInstance().clearSaved(mPayContext.activity);
            mTmpHelper.putBoolean("user_id", false);
            init();
            return;
        }

        // The returned token is decrypted with the session key and saved in the device-bound
        // format that checkUserDCValid parses.
        if (1 == authResponse.getDcFlag()) {
            String dc_str = authResponse.getDcToken();
            dc_str = DesProxy.decrypt(dc_str, mPayContext.randomKey);

            String newDc = null;

            if (TextUtils.isEmpty(CommonUtils.getImsi(mPayContext.activity))) {
                newDc = CommonUtils.getImei(mPayContext.activity) + "|" + dc_str;
            } else {
                newDc = CommonUtils.getImei(mPayContext.activity) + "|"
                        + CommonUtils.getImsi(mPayContext.activity)
                        + "|" + dc_str;
            }

            UserCredentialStore.getInstance().setDcToken(newDc);
            UserCredentialStore.getInstance().save(mPayContext.activity);
        }

        if (1 == authResponse.leadRegFlag) {
            mPayContext.leadRegistered = true;

            // The date is stored as year-month-day text under "lead_reg_time".
            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            mHelper.putString("lead_reg_time", date);
        } else {
            mPayContext.leadRegistered = false;
        }

        int amount = 0;
        // A negative amount is ignored: mPayContext.amount keeps its earlier value, and the
        // profile stores 0.
        if (authResponse.amount >= 0) {
            mPayContext.amount = authResponse.amount;
            amount = authResponse.amount;
        }

        ProfileStore.getInstance().open(mPayContext.activity);
        ProfileStore.getInstance().setLeadRegFlag(authResponse.leadRegFlag);
        ProfileStore.getInstance().setAmount(amount);

        if (authResponse.userKey != null && !authResponse.userKey.equals("")) {
            mPayContext.userKey = authResponse.userKey;
            ProfileStore.getInstance().setUserKey(authResponse.userKey);
        } else {
            ProfileStore.getInstance().setUserKey("");
        }

        ProfileStore.getInstance().save(mPayContext.activity);

        // In background mode the flow continues to endSession and then appPricing. In foreground
        // mode detailed pricing runs only when pricingState is 1.
        if (PreReadFlag == READ_FLAG_BG_EXECUTE) {

            endSession();


        } else {
            if (AppHolder.getInstance().getPayContext().pricingState == 1) {
                pricing();
            }
        }
    }

    /**
     * Registers a new user and caches the returned user id. It saves the decrypted DC token in the
     * same device-bound format as userAuth, resets the profile to lead flag 0 and amount 0 with
     * the user id as the key, and then branches the same way as userAuth.
     */
    private void userRegister() {

        RegisterRequest request = new RegisterRequest();

        request.fillDeviceInfo();
        request.fillClientInfo();

        NetworkManager.getInstance();

        RegisterResponse rgRsp = NetworkManager.requestRegister(
                mPayContext.activity, request);

        if (null == rgRsp) {
            PreReadFlag = READ_FLAG_FAIL;
            PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);

            if (AppHolder.getInstance().getPayContext().pricingState == 1) {

                AppHolder.getInstance().getPayContext().pricingState = 2;
            }

            return;
        }


        mTmpHelper.putString("user_id", rgRsp.getUserId());


        String dc_str = DesProxy.decrypt(rgRsp.getDcToken(), mPayContext.randomKey);
        String newDc = null;
        if (TextUtils.isEmpty(CommonUtils.getImsi(mPayContext.activity))) {
            newDc = CommonUtils.getImei(mPayContext.activity) + "|" + dc_str;
        } else {
            newDc = CommonUtils.getImei(mPayContext.activity) + "|" +
                    CommonUtils.getImsi(mPayContext.activity) + "|" + dc_str;
        }
        UserCredentialStore.getInstance().setDcToken(newDc);
        UserCredentialStore.getInstance().save(mPayContext.activity);

        ProfileStore.getInstance().open(mPayContext.activity);
        ProfileStore.getInstance().setLeadRegFlag(0);
        ProfileStore.getInstance().setAmount(0);
        ProfileStore.getInstance().setUserKey(rgRsp.getUserId());
        ProfileStore.getInstance().save(mPayContext.activity);

        if (PreReadFlag == READ_FLAG_BG_EXECUTE) {

            endSession();

        } else {
            if (AppHolder.getInstance().getPayContext().pricingState == 1) {
                pricing();
            }
        }
    }

    /**
     * Returns true only when all of these hold: the cached waresinfo digest matches the saved one,
     * the first wares entry contains itemId, the optional activity list parses, and ProfileStore
     * loads. Along the way it fills the current userInfo and commits PayContext.
     */
    public boolean showMainDialog(int itemId) {
        WaresInfo waresInfo = new WaresInfo();

        ArrayList waresList = null;
        boolean flag = false;

        String encodedWaresInfo = CommonUtils.readFile(context, "waresinfo");
        // Stops before decoding if the file is empty or its digest differs from the one saved by
        // saveEncWaresInfo.
        if (TextUtils.isEmpty(encodedWaresInfo) || !checkWaresInfoValid(DesProxy.digest(encodedWaresInfo)))
            return flag;
        String waresInfoJson = CommonUtils.decode(encodedWaresInfo);
        try {
            JSONObject jsonobject = new JSONObject(waresInfoJson);
            if (jsonobject.has("Waresinfo")) {
                JSONArray jsonarray = jsonobject.getJSONArray("Waresinfo");
                PricingResponse parser = new PricingResponse();
                waresList = parser.parseWaresInfo(jsonarray);
            }
        } catch (Exception e) {
            return flag;
        }
        if (waresList == null || waresList.isEmpty())
            return flag;
        // Only the first wares entry is used. Items in later entries are never matched.
        waresInfo = (WaresInfo) waresList.get(0);
        AppHolder.getInstance().getPayContext().userInfo.setWaresId(waresInfo.waresId);
        AppHolder.getInstance().getPayContext().userInfo.setWaresName(waresInfo.waresName);
        AppHolder.getInstance().getPayContext().userInfo.setWaresDesc(waresInfo.waresDesc);
        AppHolder.getInstance().getPayContext().userInfo.setAppName(waresInfo.appName);
        AppHolder.getInstance().getPayContext().userInfo.setAppId(waresInfo.appId);
        AppHolder.getInstance().getPayContext().userInfo.setFeeType(waresInfo.feeType);
        AppHolder.getInstance().getPayContext().userInfo.setPriceType(waresInfo.priceType);
        boolean itemFound = false;
        // itemCount bounds the loop, so getItems() must hold at least that many entries.
        for (int i = 0; i < waresInfo.itemCount; i++) {
            if (((WaresItem) waresInfo.getItems().get(i)).itemId != itemId)
                continue;
            AppHolder.getInstance().getPayContext().userInfo.setItemName(((WaresItem) waresInfo.getItems().get(i)).itemName);
            AppHolder.getInstance().getPayContext().userInfo.setPrice(((WaresItem) waresInfo.getItems().get(i)).price);
            AppHolder.getInstance().getPayContext().userInfo.setItemDesc(((WaresItem) waresInfo.getItems().get(i)).itemDesc);
            itemFound = true;
            break;
        }

        // Clearing userInfo means later transId lookups in freshJsonPackage find no user info.
        if (!itemFound) {
            AppHolder.getInstance().getPayContext().userInfo = null;
            return flag;
        }

        // The activity list is optional: a missing file leaves it unset and does not make the
        // method fail.
        String encodedActivityList = CommonUtils.readFile(context, "activitylist");

        if (!TextUtils.isEmpty(encodedActivityList)) {
            String activityListJson = CommonUtils.decode(encodedActivityList);
            try {
                JSONObject jsonobject2 = new JSONObject(activityListJson);
                if (jsonobject2.has("ActivityList")) {
                    JSONArray jsonarray2 = jsonobject2.getJSONArray("ActivityList");
                    PricingResponse activityParser = new PricingResponse();
                    ArrayList activityList = activityParser.parseActivityList(jsonarray2);

                    AppHolder.getInstance().getPayContext().userInfo.setActivityList(activityList);
                }
            } catch (JSONException e) {
                AppHolder.getInstance().getPayContext().userInfo = null;
                return flag;
            }
        }


        // If the profile fails to load, the method returns false even though userInfo has already
        // been filled. The user key is restored only when the lead flag is 1; the amount is
        // restored in both cases.
        if (ProfileStore.getInstance().load(mPayContext.activity)) {
            if (ProfileStore.getInstance().getLeadRegFlag() == 1) {
                AppHolder.getInstance().getPayContext().leadRegistered = true;
                AppHolder.getInstance().getPayContext().userKey = ProfileStore.getInstance().getUserKey();
                AppHolder.getInstance().getPayContext().amount = ProfileStore.getInstance().getAmount();
            } else {
                AppHolder.getInstance().getPayContext().leadRegistered = false;
                AppHolder.getInstance().getPayContext().userKey = "";
                AppHolder.getInstance().getPayContext().amount = ProfileStore.getInstance().getAmount();
            }

            AppHolder.getInstance().getPayContext().commit();
            flag = true;
        }

        return flag;
    }

    /**
     * Requests detailed pricing using the PayContext fields, with the IMSI or else the SIM serial
     * encrypted under the current random key. It needs a session first for that key. On success it
     * stores the decrypted response and mode keys encrypted in mTmpHelper, records pricingInfo and
     * transId, sets pricingState to 3 and reports event 1201.
     */
    public void pricing() {
        PricingDetailRequest prereq = new PricingDetailRequest();
        prereq.setAppId(AppHolder.getInstance().getPayContext().appId);
        prereq.setChannel(AppHolder.getInstance().getPayContext().channel);
        prereq.setVersion(AppHolder.getInstance().getPayContext().version);
        prereq.setProductCode(AppHolder.getInstance().getPayContext().productCode);
        prereq.setPayType(AppHolder.getInstance().getPayContext().payType);
        prereq.setSerialNo(AppHolder.getInstance().getPayContext().serialNo);
        prereq.setWaresCode(AppHolder.getInstance().getPayContext().waresCode);
        prereq.setPricingMode(AppHolder.getInstance().getPayContext().pricingMode);

        if (!TextUtils.isEmpty(AppHolder.getInstance().getPayContext().extraInfo)) {
            prereq.setExtraInfo(AppHolder.getInstance().getPayContext().extraInfo);
        }
        if (!TextUtils.isEmpty(AppHolder.getInstance().getPayContext().remark)) {
            prereq.setRemark(AppHolder.getInstance().getPayContext().remark);
        }
        if (!TextUtils.isEmpty(CommonUtils.getImsi(mPayContext.activity))) {

            prereq.setImsi(DesProxy.encrypt(CommonUtils.getImsi(mPayContext.activity), AppHolder.getInstance().getPayContext().randomKey));

        } else if (!TextUtils.isEmpty(CommonUtils.getSimSerial(mPayContext.activity))) {

            prereq.setImsi(DesProxy.encrypt(CommonUtils.getSimSerial(mPayContext.activity), AppHolder.getInstance().getPayContext().randomKey));
        }

        NetworkManager.getInstance();
        PricingDetailResponse presp = NetworkManager.requestPricing(mPayContext.activity, prereq);

        // Failure only moves pricingState from 1 to 2. PreReadFlag is left unchanged.
        if (null == presp) {
            if (AppHolder.getInstance().getPayContext().pricingState == 1) {
                AppHolder.getInstance().getPayContext().pricingState = 2;
            }

            return;
        }

        String keyRespStr = presp.getRespKey();
        String keyModeStr = presp.getModKey();

        if (!TextUtils.isEmpty(keyRespStr)) {
            String key1 = DesProxy.decrypt(keyRespStr, AppHolder.getInstance().getPayContext().randomKey);
            mTmpHelper.putEncrypted("AppRespKey", key1);
        }

        if (!TextUtils.isEmpty(keyModeStr)) {
            String key2 = DesProxy.decrypt(keyModeStr, AppHolder.getInstance().getPayContext().randomKey);
            mTmpHelper.putEncrypted("AppModKey", key2);
        }

        AppHolder.getInstance().getPayContext().userInfo.pricingInfo = presp.pricingInfo;
        // This is the transaction id that freshJsonPackage later copies into requests with an
        // empty transId.
        AppHolder.getInstance().getPayContext().userInfo.transId = presp.transId;

        AppHolder.getInstance().getPayContext().pricingState = 3;
        EventReporter.getInstance(mPayContext.activity).report(1201, acid);
    }

    /**
     * Blocks the calling thread. It returns true at once unless the pre-read has succeeded and
     * pricingState is 1. It then checks once a second, up to 20 times: state 2 returns false, and
     * state 3 resets i to 0 and returns true. For example, state 3 appearing on the fifth check
     * returns true, while no change for 20 seconds returns false. An interrupted sleep does not
     * advance the count.
     */
    public static boolean waitPricingFinish() {
        if (PreReadFlag != READ_FLAG_SUCCESS)
            return true;

        if (AppHolder.getInstance().getPayContext().pricingState != 3 &&
                AppHolder.getInstance().getPayContext().pricingState == 1) {
            boolean flag = true;
            int i;
            for (i = 0; i < 20; ) {
                if (AppHolder.getInstance().getPayContext().pricingState == 2) {
                    return false;
                }
                if (AppHolder.getInstance().getPayContext().pricingState == 3) {
                    i = 0;
                    break;
                }
                try {
                    Thread.sleep(1000L);
                    i++;
                } catch (InterruptedException e) {
                }
            }

            if (i >= 20) {
                flag = false;
            }

            return flag;
        }

        return true;
    }

    /**
     * Builds and shows a non-cancelable spinner on the payment activity. Android requires this to
     * run on the UI thread. Each call replaces the dialog kept in m_pDialog.
     */
    public void updateContext(String message) {
        m_pDialog = new ProgressDialog(mPayContext.activity);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setMessage(message);
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCancelable(false);
        m_pDialog.show();
    }

    /**
     * Ends the background session. On success the flow continues to appPricing; otherwise it fails
     * the pre-read and reports it.
     */
    private void endSession() {
        EndSessionRequest endrequest = new EndSessionRequest();
        NetworkManager.getInstance();

        if (null == NetworkManager.requestEndSession(mPayContext.activity, endrequest)) {
            PreReadFlag = READ_FLAG_FAIL;
            PayConnect.getInstance(mPayContext.activity).statictiscManager(waresId);
        } else {
            appPricing();
        }
    }

}
