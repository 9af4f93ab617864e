/*
 * Wraps one private SharedPreferences file named "rancher" in a lazily created singleton. Its
 * preferences object and editor are static and shared by every caller. Writers reuse the single
 * editor and commit synchronously, returning whether the write reached storage. Lists are stored
 * as JSON text through GsonUtils and read back through the same class with an element type. The
 * first getInstance call needs App.Companion.getInstance() to already return a usable context,
 * because the constructor opens the file from it.
 */
package com.quaronor.rancher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaronor.rancher.App;

import java.util.List;

public class AppPrefs {

    private static AppPrefs instance;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    public static String keyS = "s";
    public static String keyToken = "TOCKEN";
    public static String keyPosition = "POSITION";
    public static String keyUserToken = "USER_TOCKEN";
    public static String keyUserAccount = "USER_ACCOUNT";
    public static String keyRegisterAssure = "REGISTER_ASSURE";
    public static String keyDatasource = "datasource";
    public static String keyDatasource1 = "datasource1";
    public static String keyRegisterAgreeText = "REGISTER_AGREE_TEXT";
    public static String keyAuthAssure = "auth_assure";
    public static String keyPwdAssure = "pwd_assure";
    public static String keyPayPwdAssure = "pay_pwd_assure";
    public static String keyRegisterAgreeUrl = "REGISTER_AGREE_URL";
    public static String keyBindCardUrl = "bind_card_url";
    public static String keyBindCardLabel = "bind_card_lable";
    public static String keyUserPhone = "user_phone";
    public static String keyDeviceToken = "deviceToken";
    public static String keyAppName = "app_name";
    public static String keyActivation = "activation";
    public static String keyUserPrivate = "user_private";
    public static String keyUuid = "uuid";
    public static String keyHomeCowTabRecord = "home_cow_tab_record";
    public static String keyFeedCowTabRecord = "feed_cow_tab_record";
    public static String keyInterstitialBean = "InterstitialBean";
    /**
     * Runs once, from getInstance; the editor made here is kept and reused by every put method, so
     * all writes share it.
     */
    private AppPrefs() {
        prefs = App.Companion.getInstance().getSharedPreferences("rancher",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            editor.apply();
        }
    }

    public static AppPrefs getInstance() {
        // The unlocked test skips locking once the instance exists, and the second test inside the
        // lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }
        return instance;
    }

    public boolean putInt(String key, int value) {
        editor.putInt(key, value);
        // commit writes on the calling thread and returns false if the write failed; putString and
        // putList follow the same pattern.
        return editor.commit();
    }

    public boolean putString(String key, String value) {
        editor.putString(key, value);
        return editor.commit();
    }

    public boolean putList(String key, List<Object> list) {
        String json = GsonUtils.toJson(list);
        editor.putString(key, json);
        return editor.commit();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Returns null, not an empty list, when the preferences are unavailable or the key is missing
     * or empty; otherwise cls is used as the element type of the parsed list.
     */
    public List getList(String key, Class cls) {
        if (prefs != null) {
            String json = prefs.getString(key, "");
            if (json != null && json.length() > 0) {
                return GsonUtils.fromJsonList(json, cls);
            }
        }
        return null;
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }
}
