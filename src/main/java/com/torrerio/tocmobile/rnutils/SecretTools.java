/*
 * A React Native module named "SecretTools" that decrypts a built-in hex string with DES and gives
 * the result to JavaScript as an array of strings. getKey, getDES/getDESOri and the two hex
 * converters form an encrypt/decrypt pair keyed by the static KEY. encode and decode wrap that
 * pair so errors become a plain return value. issueTTSSecret is the only method exposed to
 * JavaScript.
 */
package com.torrerio.tocmobile.rnutils;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecretTools extends ReactContextBaseJavaModule {
    /**
     * Key shared by encode and decode; getKey uses only its first 8 bytes.
     */
    static String KEY = "DES_KEY_PLACEHOLDER";
    private static String TAG = "SecretTools";
    /**
     * Hex-encoded ciphertext that issueTTSSecret decrypts with KEY and splits on ";".
     */
    private static String TTSKey = "bdb4eb955fa816a7ffb27d2fb7c88444f569c8e3846079280a6186f379ca3c408baa28ab777d0dae34cea5c0257e565e809f4512a2ce1153a21284e99d28d903b6424240e560dc717e84c427317e214c0a32ad6432994d35d801a4efa359a6b6a2768a9360ad4b61400b7dea1f346eca01c36105541ccf2a2c83c86110179a6f99f27de2671da5b61cc3ad29bb7ee8614b8f14cec9b9eea8f7987c387d271dd16923f08af092c4def77ec58f20d5dce49570ec0eef0dd4571b97b1871cff754d23f8d7b7eaa4a42cf8f4ad4efed617107ace46d4bc7258af3b78f8c83bac1c4d32c7ac33aa934bbb66741acbcb681bdb014c0bcbe53177f6c658c28da97e1113307cf0019458bbcb4dee8c60dd0c2c4f5aac75870f94b03d62a8a30e283e7bfa2a2098287bda5f5000b243d616f6e0bc67ec11cb02788e4548b6f60accc81eadfb25afdf83671422170696c47f0a96b52631ea79e26a3e58134da2d80e0f1d1683d7fb0fdf32a4978f77467d49bd4dfc9d9f481856713c94fb4642cbb2e4f8e93b49e5f8f85c9b7fab7cfdc08aa993015783b0f4589184c06292867bd22b3490634be09c358a4a9238e805fbc96559c5e5449b9126adb0d7628ebfab6948389341e855d87722194f16cab0eb33231d1b6d61255fcf712993d68a5f334b210a492a060333f3c5ed227b8d17c03ef286308f023483c4600956e3311df748c3ae5a6d45b7da7b929c95426d70ae511c440e15847d38b849efa83840ce085837c2afdbc970fb65f89d920ff59ffd145ac933744ee5b77782d9347e9e9090fd9e9f31a3da71df8a156ee89ba0e4b3f765e316159bf279cddb67b3c5ef97f215992155aac6e2c2b47caa48";

    public SecretTools(Context reactContext) {}

    /**
     * Builds an 8-byte DES key from the string's bytes in the platform default charset,
     * zero-padding short input and truncating long input: "abc" gives a, b, c and five zero bytes,
     * and any characters after the eighth byte are ignored.
     */
    private static Key getKey(String keyRule) {
        Key key = null;
        byte[] keyByte = keyRule.getBytes();
        byte[] temp = new byte[8];
        for (int i = 0; i < keyByte.length && i < temp.length; i++) {
            temp[i] = keyByte[i];
        }
        key = new SecretKeySpec(temp, "DES");
        return key;
    }

    /**
     * Writes each byte as two lowercase hex digits, so the output is twice the input length.
     */
    private static String byteArr2HexStr(byte[] arrB) throws Exception {
        int iLen = arrB.length;
        StringBuffer sb = new StringBuffer(iLen * 2);
        for (int i = 0; i < iLen; i++) {
            int intTmp = arrB[i];
            // Lifts a signed byte into 0..255: -1 becomes 255, which is written as "ff".
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            // Pads values below 16 to two digits: 10 is written as "0a", not "a".
            if (intTmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }

    /**
     * Inverse of byteArr2HexStr, reading two characters per byte: "ff0a" gives -1 and 10. With an
     * odd-length input, the last single character makes new String throw.
     */
    private static byte[] hexStr2ByteArr(String strIn) throws Exception {
        byte[] arrB = strIn.getBytes();
        int iLen = arrB.length;

        byte[] arrOut = new byte[iLen / 2];
        for (int i = 0; i < iLen; i = i + 2) {
            String strTmp = new String(arrB, i, 2);
            arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
        }
        return arrOut;
    }

    /**
     * Returns null on null input rather than throwing. Mode and padding are the provider's
     * defaults for "DES", and the plaintext uses the default charset.
     */
    static String getDES(String src, String key) throws Exception {
        if (src == null || key == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
        byte[] bOut = cipher.doFinal(src.getBytes());
        return byteArr2HexStr(bOut);
    }

    /**
     * Hex-decodes, decrypts with the same key derivation as getDES, and builds a String in the
     * default charset.
     */
    static String getDESOri(String encrypt, String key) throws Exception {
        if (encrypt == null || key == null) return null;

        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, getKey(key));
        byte[] decryptText = cipher.doFinal(hexStr2ByteArr(encrypt));

        return new String(decryptText);
    }

    /**
     * Returns "" when encryption throws, but returns null when token is null because getDES
     * returns null without throwing.
     */
    private String encode(String token) {
        String res = "";
        try {
            res = getDES(token, KEY);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Like encode: "" on any failure, null for null input.
     */
    private String decode(String data) {
        String res = "";
        try {
            res = getDESOri(data, KEY);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Exposed to JavaScript and always resolves, never rejects. A failed decrypt returns "", which
     * gives a one-element array holding "". A null from decode makes split throw, which gives an
     * empty array.
     */
    @ReactMethod
    public void issueTTSSecret(Promise promise) {
        try {
            String resstring = decode(TTSKey);
            // String.split drops trailing empty pieces, so a trailing ";" adds no empty element.
            String[] res = resstring.split(";");

            WritableArray wArr = Arguments.createArray();
            for (String tmp: res) {
                wArr.pushString(tmp);
            }
            promise.resolve(wArr);
        } catch (Exception e) {
            promise.resolve(Arguments.createArray());
        }
    }

    /**
     * The name JavaScript uses to reach this module.
     */
    @Override
    public String getName() {
        return TAG;
    }
}
