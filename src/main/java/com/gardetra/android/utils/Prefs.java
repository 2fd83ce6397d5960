/*
 * Static wrapper around the app's default SharedPreferences. Every getter reads straight from it,
 * and every setter or remover opens a fresh Editor and commits synchronously, returning whether
 * the write reached storage. The secured pair sends non-empty strings through one shared CryptoAES
 * instance, built during class initialisation from GardetraApplication.keyPart1 and keyPart2, so
 * stored values can only be read back with the same key bytes. The clear helpers remove groups of
 * cache and subscription keys in one commit each.
 */
package com.gardetra.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardetra.android.application.GardetraApplication;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class Prefs {
    public static final String TAG = Prefs.class.getSimpleName();
    public static final String KEY_AUTH_TOKEN = "token";
    public static final String KEY_AUTH_TOKEN_TYPE = "token_type";
    public static final String KEY_SYSTEM_ATTRIBUTES = "systemAttributes";
    public static final String KEY_INK = "KEY_INK";
    public static final String KEY_EXPLORE_AB_TEST = "KEY_EXPLORE_AB_TEST";
    public static final String KEY_IS_ENCRYPTION_HANDOVER_DONE = "KEY_IS_ENCRYPTION_HANDOVER_DONE";
    public static final String KEY_HEARBEAT_TRANSACTION_CACHE = "wallet_credits_cache_key";
    public static final String KEY_HEARBEAT_GARDETRA_PLUS_CACHE = "gardetra_plus_cache_key";
    public static final String KEY_HEARTBEAT_NAV_CACHE = "navigation_cache_key";
    public static final String KEY_HEARTBEAT_MODAL_NOTIFICATION_CACHE = "modal_notifications_cache_key";
    public static final String KEY_HEARTBEAT_NOTIFICATION_CACHE = "notifications_cache_key";
    public static final String KEY_SUBSCRIPTION_OBJECT = "KEY_SUBSCRIPTION_OBJECT";
    public static final String KEY_PLUS_WITH_PERKS = "KEY_PLUS_WITH_PERKS";
    public static final byte[] keyPart2 = { 'K', 'E', 'Y', 'P', 'A', 'R', 'T', '2' };
    /**
     * Captured once at class load, so getPref() always opens the application's default preference
     * file.
     */
    private static final GardetraApplication sGardetraApp = GardetraApplication.getInstance();

    /**
     * The field is still null when cryptoAES() runs here, so this initialiser builds the instance;
     * if construction fails it stays null.
     */
    public static CryptoAES aes = cryptoAES();

    public static void clearHeartbeatCacheKeys() {
        // All five heartbeat cache keys go through one editor, so they are removed together in a
        // single commit; absent keys are simply skipped.
        getEditor().remove(KEY_HEARTBEAT_NAV_CACHE)
                .remove(KEY_HEARTBEAT_NOTIFICATION_CACHE)
                .remove(KEY_HEARTBEAT_MODAL_NOTIFICATION_CACHE)
                .remove(KEY_HEARBEAT_TRANSACTION_CACHE)
                .remove(KEY_HEARBEAT_GARDETRA_PLUS_CACHE)
                .commit();
    }

    public static void clearPlusPlanData() {
        // Removes only the subscription object; KEY_PLUS_WITH_PERKS is left in place.
        getEditor().remove(KEY_SUBSCRIPTION_OBJECT).commit();
    }

    private static SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(sGardetraApp);
    }

    private static SharedPreferences.Editor getEditor() {
        // Each call returns a new Editor, so every put or remove below commits on its own; to
        // group changes, chain them on one editor as the clear methods do.
        return getPref().edit();
    }

    public static boolean constains(String key) {
        return getPref().contains(key);
    }

    public static boolean remove(String key) {
        return getEditor().remove(key).commit();
    }

    /**
     * Getters return defaultValue only when the key is absent; a key stored under another type
     * makes SharedPreferences throw ClassCastException.
     */
    public static float getFloat(String name, float defaultValue) {
        return getPref().getFloat(name, defaultValue);
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return getPref().getBoolean(name, defaultValue);
    }

    public static int getInt(String name, int defaultValue) {
        return getPref().getInt(name, defaultValue);
    }

    public static long getLong(String name, long defaultValue) {
        return getPref().getLong(name, defaultValue);
    }

    public static String getString(String name, String defaultValue) {
        return getPref().getString(name, defaultValue);
    }

    /**
     * commit() writes on the calling thread and returns false if the write to storage fails.
     */
    public static boolean putFloat(String name, float value) {
        return getEditor().putFloat(name, value).commit();
    }

    public static boolean putBoolean(String name, boolean value) {
        return getEditor().putBoolean(name, value).commit();
    }

    public static boolean putInt(String name, int value) {
        return getEditor().putInt(name, value).commit();
    }

    public static boolean putLong(String name, long value) {
        return getEditor().putLong(name, value).commit();
    }

    public static boolean putString(String name, String value) {
        return getEditor().putString(name, value).commit();
    }

    /**
     * Save a String value to SharedPreferences with encrypting
     *
     * @param key  the key of the value to save
     * @param value the value to save
     * @return success of commit
     */
    public static boolean putSecuredString(String key, String value) {
        // Null and empty values skip encryption and are stored as given; getSecuredString mirrors
        // this by returning them unchanged.
        if (value != null && value.length() != 0) {
            final String encVal = new String(aes.encrypt(value));
            return getEditor().putString(key, encVal).commit();
        } else {
            // can't encrypt
            return getEditor().putString(key, value).commit();
        }
    }

    /**
     * Retrieve a String value from the preferences with decrypting
     *
     * @param key the key of the value to retrieve
     * @return the decrypted value, or the stored value as is if it is null or empty
     */
    public static String getSecuredString(String key, String defaultValue) {
        // For a missing key, a non-empty defaultValue is also passed to decrypt, so the default
        // must be null, empty or already encrypted.
        final String val = getString(key, defaultValue);

        if (val != null && val.length() > 0) {
            return new String(aes.decrypt(val));
        } else {
            // can't decrypt
            return val;
        }
    }

    public static CryptoAES cryptoAES() {
        // Builds only when no instance exists, so repeated calls share one cipher object and a
        // failed build is retried on the next call.
        if (aes == null) {
            // Build the AES-CBC key from its two fixed parts; the same bytes are used as the IV
            byte[] secureKeyBytes = new byte[GardetraApplication.keyPart1.length + keyPart2.length];
            // keyPart1 fills the front of the array and keyPart2 the rest; with keyPart2 holding 8
            // bytes the total length is keyPart1.length + 8.
            System.arraycopy(GardetraApplication.keyPart1, 0, secureKeyBytes, 0, GardetraApplication.keyPart1.length);
            System.arraycopy(keyPart2, 0, secureKeyBytes, GardetraApplication.keyPart1.length, keyPart2.length);

            IvParameterSpec ivSpec = new IvParameterSpec(secureKeyBytes);
            byte[] iv = ivSpec.getIV();

            try {
                aes = new CryptoAES(secureKeyBytes, iv, CryptoAES.mCBC, CryptoAES.mPKCS5Padding);
            } catch (NoSuchAlgorithmException e) {
                Log.v(TAG,"Error creating CryptoAES object: " + e);
            } catch (NoSuchPaddingException e) {
                Log.v(TAG,"Error creating CryptoAES object: " + e);
            }
        }
        return aes;
    }
}
