/*
 * Reads typed values out of org.json trees by dotted key paths, giving defaults such as false, 0
 * or null instead of throwing when a key is absent or holds another type. Every keyed getter goes
 * through getObjectForKey, which walks each dot-separated segment through nested JSONObjects and
 * then either casts the leaf or, for GardetraDataModel subclasses, builds one through its
 * JSONObject constructor. Maps and lists are converted recursively into plain Java collections,
 * with JSONObject.NULL turned into null. The two date formats are static and shared by all
 * callers, and the sharing helpers hand JSON text to GardetraUtils.getObjectFromJson to build
 * model objects.
 */
package com.gardetra.api;

import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GardetraDataModel;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.referral.DefaultShareContent;
import com.gardetra.api.model.referral.EmailShareContent;
import com.gardetra.api.model.referral.FbShareContent;
import com.gardetra.api.model.referral.LTShareContent;
import com.gardetra.api.model.referral.SmsShareContent;
import com.gardetra.api.model.referral.TwitterShareContent;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GardetraJSONParser {
    /**
     * Parses timestamps that carry a numeric zone offset after the seconds; Locale.US keeps
     * parsing independent of the device locale.
     */
    private static final SimpleDateFormat gardetraDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final SimpleDateFormat gardetraBirthdateFormat = new SimpleDateFormat("yyyy-MM-ddd", Locale.US);

    /**
     * Resolves a path such as "a.b.c" by descending one JSONObject per segment; a missing segment,
     * or a segment reached through a non-object value, yields null. A null or empty key skips the
     * walk and uses object itself. The leaf is returned only if it is an instance of cls, so
     * asking for Number when the leaf is the string "5" gives null.
     */
    private static <T> T getObjectForKey(Object object, String key, Class<T> cls) {
        if (object == JSONObject.NULL) {
            return null;
        }

        if (key != null && key.length() > 0) {
            // split takes a regex, so the dot is escaped; "user.profile.name" gives three
            // segments.
            String[] keys = key.split("\\.");
            for (String singleKey : keys) {
                if (object instanceof JSONObject) {
                    JSONObject parentJSONObject = (JSONObject) object;
                    try {
                        object = parentJSONObject.get(singleKey);
                    } catch (JSONException e) {
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
        }

        // GardetraDataModel types are built through their (JSONObject) constructor rather than cast.
        // If that throws, control falls through to the plain type check, which gives null unless
        // cls also accepts a JSONObject.
        if (object instanceof JSONObject && GardetraDataModel.class.isAssignableFrom(cls)) {
            try {
                Constructor constructor = cls.getDeclaredConstructor(JSONObject.class);
                return (T) constructor.newInstance(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A leaf of JSONObject.NULL passes this check when cls is Object and is returned as is,
        // which isNullForKey relies on.
        return cls.isAssignableFrom(object.getClass()) ? cls.cast(object) : null;
    }

    /**
     * Same walk as getObjectForKey, but it only reports whether every segment exists; a key whose
     * value is JSONObject.NULL still counts as present.
     */
    public static boolean hasKey(JSONObject jsonData, String key) {
        if (jsonData == JSONObject.NULL) {
            return false;
        }

        Object temp = jsonData;
        String[] keys = key.split("\\.");
        for (String singleKey : keys) {
            if (temp instanceof JSONObject) {
                JSONObject parentJSONObject = (JSONObject) temp;
                try {
                    temp = parentJSONObject.get(singleKey);
                } catch (JSONException e) {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        return true;
    }

    public static boolean isNullForKey(JSONObject jsonData, String key) {
        // True only when the path exists and holds JSONObject.NULL; a missing key makes
        // getObjectForKey return null, which is not JSONObject.NULL, so the result is false.
        return getObjectForKey(jsonData, key, Object.class) == JSONObject.NULL;
    }

    public static boolean getBoolean(JSONObject jsonData, String key) {
        Boolean result = getObjectForKey(jsonData, key, Boolean.class);
        // Missing or non-boolean values, including the string "true", give false.
        return result != null ? result : false;
    }

    public static int getInt(JSONObject jsonData, String key) {
        Number result = getObjectForKey(jsonData, key, Number.class);
        // Any numeric leaf is narrowed with intValue, so 3.9 gives 3; a missing or non-numeric
        // value gives 0.
        return result != null ? result.intValue() : 0;
    }

    public static double getDouble(JSONObject jsonData, String key) {
        Number result = getObjectForKey(jsonData, key, Number.class);
        return result != null ? result.doubleValue() : 0;
    }

    public static float getFloat(JSONObject jsonData, String key) {
        Number result = getObjectForKey(jsonData, key, Number.class);
        return result != null ? result.floatValue() : 0f;
    }

    public static BigInteger getBigInt(JSONObject jsonData, String key) {
        Number result = getObjectForKey(jsonData, key, Number.class);
        // Going through the decimal string lets Integer, Long, Double and BigDecimal leaves
        // convert alike; toBigInteger drops any fraction, so 12.7 gives 12.
        return result != null ? new BigDecimal(result.toString()).toBigInteger() : BigInteger.ZERO;
    }

    /**
     * Falls back from String to Number to Boolean, so 42 becomes "42" and true becomes "true";
     * objects, arrays and JSONObject.NULL give null. Each fallback walks the path again.
     */
    public static String getString(JSONObject jsonData, String key) {
        String result = getObjectForKey(jsonData, key, String.class);
        if (result != null) {
            return result;
        }

        Number resultNumber = getObjectForKey(jsonData, key, Number.class);
        if (resultNumber != null) {
            return resultNumber.toString();
        }

        Boolean resultBoolean = getObjectForKey(jsonData, key, Boolean.class);
        return resultBoolean != null ? resultBoolean.toString() : null;
    }

    public static Date getDate(JSONObject jsonData, String key) {
        String dateString = getString(jsonData, key);
        // Missing or empty values give null without a parse attempt; a parse failure is printed
        // and also gives null.
        if (dateString == null || dateString.length() == 0) {
            return null;
        }
        try {
            return gardetraDateFormat.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or malformed string throws inside parse and is caught here, so both give null.
     */
    public static Date getDate(String dateString) {
        try {
            return gardetraDateFormat.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Date getBirthDate(JSONObject jsonData, String key) {
        String dateString = getString(jsonData, key);
        if (dateString == null || dateString.length() == 0) {
            return null;
        }
        try {
            // Uses the birthdate pattern; null and failure handling match getDate.
            return gardetraBirthdateFormat.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Map<String, Object> getMap(JSONObject jsonData, String key) {
        // Only a JSONObject leaf converts; the result is a new HashMap whose nested objects and
        // arrays are converted recursively.
        JSONObject resultJSON = getObjectForKey(jsonData, key, JSONObject.class);
        if (resultJSON != null) {
            try {
                return toMap(resultJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static List<Object> getList(JSONObject jsonData, String key) {
        JSONArray resultJSON = getObjectForKey(jsonData, key, JSONArray.class);
        if (resultJSON != null) {
            try {
                return toList(resultJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * GardetraDataModel subclasses are built from the leaf through their JSONObject constructor;
     * any other class is only cast.
     */
    public static <T> T getGardetraObject(JSONObject jsonData, String key, Class<T> cls) {
        return getObjectForKey(jsonData, key, cls);
    }

    public static String[] getArrayOfString(Object jsonData, String key) {
        JSONArray jsonArray = getObjectForKey(jsonData, key, JSONArray.class);
        if (jsonArray != null) {
            // The array keeps the JSON array's length; an element that getString rejects is
            // printed and left null at its index.
            String[] stringArray = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    stringArray[i] = jsonArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return stringArray;
        }
        return null;
    }

    public static <T> T[] getArrayOfGardetraObject(JSONArray jsonArray, Class<T> t) {
        if (jsonArray != null) {
            // Array.newInstance is needed because a generic T[] cannot be created directly; slots
            // stay null for elements that are not JSONObjects or fail to convert, so indexes match
            // the JSON array.
            T[] localArray = (T[]) Array.newInstance(t, jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // A null key makes getObjectForKey skip the path walk and convert the element
                    // itself.
                    T modelObj = getObjectForKey(jsonArray.getJSONObject(i), null, t);
                    if (modelObj != null) {
                        localArray[i] = modelObj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return localArray;
        }
        return null;
    }

    public static <T> T[] getArrayOfGardetraObject(Object jsonData, String key, Class<T> t) {
        // A missing or non-array value gives a null jsonArray, and so a null result.
        JSONArray jsonArray = getObjectForKey(jsonData, key, JSONArray.class);
        return getArrayOfGardetraObject(jsonArray, t);
    }

    // Private methods

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        // Values go through getObjectFromJSONType, so nested structures become maps and lists too;
        // HashMap does not keep the JSON key order.
        for (Iterator<String> keysets = object.keys(); keysets.hasNext();) {
            String key = keysets.next();
            Object value = getObjectFromJSONType(object.get(key));

              map.put(key, value);
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(getObjectFromJSONType(array.get(i)));
        }
        return list;
    }

    /**
     * Mutual recursion with toMap and toList converts any depth; JSONObject.NULL becomes Java
     * null, so map values and list entries can be null, and scalars pass through unchanged.
     */
    private static Object getObjectFromJSONType(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            value = null;
        }
        else if (value instanceof JSONObject) {
            value = toMap((JSONObject) value);
        }
        else if (value instanceof JSONArray) {
            value = toList((JSONArray) value);
        }
        return value;
    }

    // Sharing related api
    public static Subscription getGardetraPlusObject(JSONObject jsonObject) {
        // Serializes the object back to text and builds the Subscription through
        // GardetraUtils.getObjectFromJson.
        return (Subscription) GardetraUtils.getObjectFromJson(jsonObject.toString(), Subscription.class);
    }

    /**
     * Maps each entry of the "services" object, keyed by its service name, to a share-content
     * object built from that entry's JSON. A missing "services" object, or an entry that is not an
     * object, raises JSONException, which ends the loop and returns whatever was collected so far.
     */
    public static Map<String, LTShareContent> getSharingContents(JSONObject jsonObject) {
        Map<String, LTShareContent> contents = new HashMap<>();

        try {
            JSONObject jsonContents = jsonObject.getJSONObject("services");
            Iterator<String> keys = jsonContents.keys();
            while(keys.hasNext()){
                String key = keys.next();
                String type = null;
                Class cls = null;
                switch (key) {
                    case "facebook":
                        type = "facebook";
                        cls = FbShareContent.class;
                        break;
                    case "sms":
                        type = "sms";
                        cls = SmsShareContent.class;
                        break;
                    case "email":
                        type = "email";
                        cls = EmailShareContent.class;
                        break;
                    case "twitter":
                        type = "twitter";
                        cls = TwitterShareContent.class;
                        break;
                    case "default":
                        type = "default";
                        cls = DefaultShareContent.class;
                        break;
                }

                JSONObject jsonContent = jsonContents.getJSONObject(key);
                contents.put(type, (LTShareContent) GardetraUtils.getObjectFromJson(jsonContent.toString(), cls));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  contents;
    }

    /**
     * Returns the first key the nested object's iterator yields, or null when the key is absent,
     * its value is not an object, or the nested object is empty.
     */
    public static String getKey(JSONObject jsonObject, String key) {
        JSONObject jsonObject1;
        try {
            jsonObject1 = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            return null;
        }

        Iterator<String> keys = jsonObject1.keys();
        while(keys.hasNext()){
            return keys.next();
        }
        return null;
    }
}
