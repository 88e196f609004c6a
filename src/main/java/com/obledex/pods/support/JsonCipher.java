/*
 * Encrypts strings with AES in CBC mode and converts org.json trees into plain Java maps and
 * lists. encrypt passes straight to encryptAes, which returns Base64 text, or an empty string when
 * any step fails. toMapOrEmpty walks a JSONObject through jsonObjectToMap and jsonArrayToList,
 * which call each other for every nested object and array.
 */
package com.obledex.pods.support;

import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCipher {
    private String encryptAes(String data, String key, String iv) {
        try {
            // Key and IV bytes use the platform default charset. AES needs a 16, 24 or 32-byte key
            // and a 16-byte IV, or init throws and the method returns "".
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(data.getBytes());
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so callers get
            // multi-line text for longer input.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Nested arrays and objects become List and Map at any depth; other values, including
     * JSONObject.NULL, are added as they are.
     */
    private List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
        // Key order is not kept, because the result is a HashMap.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public String encrypt(String data, String key, String iv) {
        return encryptAes(data, key, iv);
    }

    public Map<String, Object> toMapOrEmpty(JSONObject object) throws JSONException {
        Map<String, Object> result = new HashMap<>();
        // A null object, as optJSONObject gives for a missing key, gives an empty map.
        if (object != null) {
            result = jsonObjectToMap(object);
        }
        return result;
    }
}
