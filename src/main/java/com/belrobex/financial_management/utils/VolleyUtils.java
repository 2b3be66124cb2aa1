/*
 * Builds the signed, encrypted parameter map for server requests and unpacks the encrypted
 * replies. returnParams derives a sign and a key by MD5 over the interface name, body, time, user
 * id and token, then sends the body encrypted with that key through DES.encryptDESwithBase64.
 * parseJson later reads the reply envelope and decrypts dataBody with the same key. Results travel
 * through public static fields, so each value belongs to whichever call ran last and callers must
 * read it before another request or reply replaces it.
 */
package com.belrobex.financial_management.utils;

import com.belrobex.financial_management.security.Base64_DES;
import com.belrobex.financial_management.security.DES;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyUtils {
    /**
     * Filled by parseJson; they start as empty strings so reads before any reply never see null.
     */
    public static String msg = "", flag = "", pi = "", dataBodyString = "";
    /**
     * Set by every returnParams call to the key it encrypted with; callers copy it at once.
     */
    public static String keyFinal;


    /**
     * 通用Param
     */
    public static HashMap<String, String> returnParams(JSONObject dataBody, String request) {
        return returnParams(dataBody, request, false);
    }

    /**
     * 通用Param
     */
    public static HashMap<String, String> returnParams(JSONObject dataBody, String request, boolean whetherUidVoid) {
        // Any exception below resets this to null, so callers get either a complete map or null.
        HashMap<String, String> params = null;
        try {
            params = new HashMap<>();
            String userId = PreferencesHelper.getString("userid");
            String token = PreferencesHelper.getString("token");
            long submitTime = System.currentTimeMillis();
            String sign = "";
            // With true, both values become empty and the sign input ends in "--": for request R,
            // body {"a":1} and submitTime 5 it is R-{"a":1}-5--.
            if (whetherUidVoid) {
                userId = "";
                token = "";
            }
            // the encoded result is not used
            Base64_DES.encode(dataBody.toString().getBytes("UTF-8"));
            /* 签名串：  (inter+"-"+ body + "-" + submitTime + "-" + userId + "-" + token)*/
            sign = Md5Util.MD5Normal(request + "-" + dataBody.toString() + "-" + submitTime + "-" + userId + "-" + token);
            // 密钥
            String key = Md5Util.MD5Normal(request + "-" + sign + "-" + submitTime + "-" + userId + "-" + token);
            // The key hashes the sign rather than the raw body, so it changes whenever the body,
            // time, user or token changes.
            keyFinal = key;
            params.put("inter", request);
            params.put("encrypt", "AES");
            params.put("sign", sign);
            params.put("submitTime", submitTime + "");
            params.put("userId", userId);
            /*send data DES encrypted and Base64 encoded*/
            DES des = DES.getInstance();
            // Only the encrypted body goes into the map; inter, sign, submitTime and userId travel
            // beside it in plain form.
            params.put("dataBody", des.encryptDESwithBase64(dataBody.toString(), key));
        } catch (Exception e) {
            e.printStackTrace();
            params = null;
        }
        return params;
    }


    /**
     * 解析json
     */
    public static void parseJson(String response, String key) {
        try {
            // Invalid JSON is printed and leaves all four fields holding the previous reply's
            // values.
            JSONObject jsonObject_OptString = new JSONObject(response);
            msg = jsonObject_OptString.optString("resMsg", "");
            flag = jsonObject_OptString.optString("resCode", "");
            pi = jsonObject_OptString.optString("pi", "");
            dataBodyString = jsonObject_OptString.optString("dataBody", "");
            // A decryption failure is caught separately, leaving dataBodyString as the undecrypted
            // text while flag, msg and pi keep the new values.
            try {
                dataBodyString = DES.getInstance().decryptDESwithBase64(dataBodyString, key);
                Y.y("VolleyUtils.parse_加密后:" + dataBodyString);
            } catch (Exception e) {
                Y.y("解密出错：" + e.getMessage());
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * optString
     */
    public static String optString(String json, String key) {
        // Returns "" when json is not a JSON object or the key is missing; optJSONObject and
        // optJSONArray return null in those cases.
        String value = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            value = jsonObject.optString(key, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * optJSONObject
     */
    public static JSONObject optJSONObject(String json, String key) {
        JSONObject jso = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            jso = jsonObject.optJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jso;
    }

    /**
     * optJSONArray
     */
    public static JSONArray optJSONArray(String json, String key) {
        JSONArray jso = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            jso = jsonObject.optJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jso;
    }
}
