/*
 * Turns a JSON string of payment parameters into a string map and opens PayTypeActivity with it;
 * the caller receives the outcome in onActivityResult under request code 2001.
 */
package com.evvinia.unifypay.sdk;

import android.app.Activity;
import android.content.Intent;

import com.evvinia.unifypay.sdk.ui.PayTypeActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用该类的方法，发起支付请求
 */
public class UnifyPayLauncher {

    /**
     * Only top-level keys are copied, and each value goes through getString, so a number such as
     * 100 is stored as "100". If the text is not valid JSON, the stack trace is printed and an
     * empty map is returned.
     */
    private static HashMap parseParams(String params) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(params);
            Iterator iterator = json.keys();
            String key;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static void startPay(Activity activity, String params) {
        Intent intent = new Intent(activity, PayTypeActivity.class);
        intent.putExtra("payment", parseParams(params));
        // The result always comes back as RESULT_OK with "code" and "message" extras, both after a
        // payment and when the user backs out with code 10003.
        activity.startActivityForResult(intent, 2001);
    }
}
