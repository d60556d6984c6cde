/*
 * Static helpers shared across the SDK. They cover a background ticker, null-and-empty checks,
 * second-based time values, base-62 encoding, a cached build number, JSON-to-collection converters
 * in both directions, and parsers for delimiter-separated strings. The ticker runs on a single
 * shared scheduler thread; each tick reads the current activity from SdkManager and skips the tick
 * while it is null. Otherwise it syncs runtime and experiment state and then recomputes event
 * metrics. The only other shared state is the cached build number. The parsers catch their own
 * exceptions and return whatever they built before the failure.
 */
package com.ads.sdk.supplemental;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import com.ads.sdk.SdkManager;
import com.ads.sdk.ads.model.EventsTracker;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.user.User;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Digit alphabet for fromBase10: index 0..9 are digits, 10..35 upper case, 36..61 lower case,
     * so its length must stay equal to BASE.
     */
    private static final String BASE62_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int BASE = 62;
    /**
     * One worker thread, so ticker runs never overlap each other; a slow sync delays the next tick
     * rather than running in parallel.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Zero means not yet resolved; getBuildNumber fills it lazily and reuses it afterwards.
     */
    private static int buildNumber = 0;

    /**
     * First run 10 seconds after the call, then 10 seconds after each run finishes; every call
     * schedules one more periodic task on the same thread.
     */
    public static void startTicker() {
        scheduler.scheduleWithFixedDelay(Util::checkAndSyncToServer, 10, 10, TimeUnit.SECONDS);
    }

    private static void checkAndSyncToServer() {

        // Sync needs a live activity, so ticks before one is set, or after it is cleared, do
        // nothing.
        Activity activity = SdkManager.getInstance().appActivity;
        if (activity == null) return;

        Runtimes.getInstance().syncToServer(activity);
        ExperimentManager.getInstance().syncToServer(activity);

        // Metrics are computed after both syncs, stamped with the current Unix time in seconds.
        EventsTracker.getInstance().computeEventType3Metrics(getCurrentTimeStamp(), false);
    }

    /**
     * The literal text "null" counts as invalid, as do null and the empty string.
     */
    public static boolean isValidString(String s) {
        return s != null && !s.isEmpty() && !s.equals("null");
    }

    public static <T> boolean isValidList(List<T> list) {
        return list != null && !list.isEmpty();
    }

    public static <K, V> boolean isValidMap(Map<K, V> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isValidJSONObject(JSONObject data) {
        return data != null && data.length() > 0;
    }

    public static boolean isValidJSONArray(JSONArray data) {
        return data != null && data.length() > 0;
    }

    /**
     * Unix time in whole seconds, truncated; all timestamps in this class use seconds, not
     * milliseconds.
     */
    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }


    public static String getApplicationPackageName(Activity activity) {
        return activity.getPackageName();
    }

    /**
     * Start of today in the device's default time zone, in seconds.
     */
    public static long getMidnightTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Milliseconds were zeroed above, so the division is exact and rounding never changes the
        // value.
        return Math.round(calendar.getTimeInMillis() / 1000.0);
    }

    /**
     * Same as the no-argument version, but for the local day containing the given second-based
     * timestamp.
     */
    public static long getMidnightTimestamp(long timestamp) {

        // Setup the calendar object
        Calendar calendar = Calendar.getInstance();
        // Input is in seconds, so it is scaled to milliseconds; the long literal keeps the
        // multiplication in long arithmetic.
        calendar.setTimeInMillis(timestamp * 1000L);

        // Set the time to 00:00:00:0 for that date
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Get the timestamp for midnight of that date
        return Math.round(calendar.getTimeInMillis() / 1000.0);
    }

    /**
     * True when the user's stored day count has reached the threshold, so a threshold of 0 passes
     * for any non-negative day count.
     */
    public static boolean isUserCalendarDayEligible(int calendarDay) {
        return User.getInstance().userData.calendarDay >= calendarDay;
    }


    /**
     * Repeated remainder/divide by 62, prepending each digit; e.g. 125 gives remainder 1 ('1')
     * then quotient 2 ('2'), so "21". Zero and negative input skip the loop and return "0".
     */
    public static String fromBase10(int i) {

        StringBuilder sb = new StringBuilder();

        while (i > 0) {
            sb.insert(0, BASE62_CHARS.charAt(i % BASE));
            i /= BASE;
        }

        return sb.length() > 0 ? sb.toString() : "0";
    }

    /**
     * Both bounds are inclusive when random, hence max + 1; min must not exceed max or nextInt
     * throws. With computeRandomly false the result is always min.
     */
    public static int getRandomIntInRange(int min, int max, boolean computeRandomly) {
        return computeRandomly ? ThreadLocalRandom.current().nextInt(min, max + 1) : min;
    }


    /**
     * versionCode is deprecated from API 28, used here only on older devices.
     */
    @SuppressWarnings("deprecation")
    public static int getBuildNumber(Activity activity) {

        // Served from cache after the first successful lookup; a failed lookup leaves it 0, so the
        // next call retries.
        if (buildNumber != 0) return buildNumber;

        try {

            final PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            // On API 28+ the version code is a long, so the newer accessor is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Keeps only the low 32 bits, dropping the major part in the upper half; e.g.
                // 0x100000005 becomes 5.
                buildNumber = (int) (pinfo.getLongVersionCode() & 0xFFFFFFFFL);
            } else {
                buildNumber = pinfo.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged and the method returns the current value, 0 unless
            // previously cached.
            e.printStackTrace();
        }
        return buildNumber;
    }

    /**
     * True only on the thread that owns the main looper; a thread with no looper gets null and so
     * false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Offset from UTC of the default zone at this instant, e.g. 19800 for +05:30; it changes
     * across daylight-saving transitions.
     */
    public static int getUTCOffsetInSeconds() {
        return ZonedDateTime.now().getOffset().getTotalSeconds();
    }

    /**
     * Each element is cast to the requested class, so a mismatched element throws
     * ClassCastException. For Double any Number is widened first, so an array like [1, 2.5] yields
     * 1.0 and 2.5 instead of failing on the Integer.
     */
    public static <T> List<T> convertJSONArrayToList(JSONArray jsonArray, Class<T> type) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object obj = jsonArray.get(i);
            if (type == Double.class && obj instanceof Number) {
                Number number = (Number) obj;
                list.add(type.cast(number.doubleValue()));
            } else {
                list.add(type.cast(obj));
            }
        }
        return list;
    }

    /**
     * Every value must be an instance of valueType or the cast throws; if two keys transform to
     * the same K, the later key in iteration order wins.
     */
    public static <K, V> Map<K, V> convertJSONObjectToMap(JSONObject jsonObject, Function<String, K> keyTransformer, Class<V> valueType) throws JSONException {
        Map<K, V> resultMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            V value = valueType.cast(jsonObject.get(key));
            resultMap.put(keyTransformer.apply(key), value);
        }
        return resultMap;
    }

    /**
     * Same conversion as convertJSONObjectToMap, typed as HashMap for callers that need that type.
     */
    public static <K, V> HashMap<K, V> convertJSONObjectToHashMap(JSONObject jsonObject, Function<String, K> keyTransformer, Class<V> valueType) throws JSONException {
        HashMap<K, V> resultMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            V value = valueType.cast(jsonObject.get(key));
            resultMap.put(keyTransformer.apply(key), value);
        }
        return resultMap;
    }

    /**
     * Every value must be a JSON array, or getJSONArray throws JSONException; its elements go
     * through convertJSONArrayToList with the same Double widening.
     */
    public static <K, V> Map<K, List<V>> convertJSONObjectToMapList(JSONObject jsonObject, Function<String, K> keyTransformer, Class<V> valueType) throws JSONException {
        Map<K, List<V>> resultMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            List<V> valueList = convertJSONArrayToList(jsonArray, valueType);
            resultMap.put(keyTransformer.apply(key), valueList);
        }
        return resultMap;
    }

    /**
     * Same as convertJSONObjectToMapList, returning a HashMap.
     */
    public static <K, V> HashMap<K, List<V>> convertJSONObjectToHashMapList(JSONObject jsonObject, Function<String, K> keyTransformer, Class<V> valueType) throws JSONException {
        HashMap<K, List<V>> resultMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            List<V> valueList = convertJSONArrayToList(jsonArray, valueType);
            resultMap.put(keyTransformer.apply(key), valueList);
        }
        return resultMap;
    }

    /**
     * Reads the shape written by convertHashMapWithPairToJSONObject: each value is an object with
     * "f" and "s" keys.
     */
    public static <K, F, S> HashMap<K, Pair<F, S>> convertJSONObjectToHashMapWithPair(JSONObject jsonObject, Function<String, K> keyTransformer, Function<Object, F> firstTransformer, Function<Object, S> secondTransformer) throws JSONException {
        HashMap<K, Pair<F, S>> resultMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jsonPairObject = jsonObject.getJSONObject(key);
            // A missing "f" or "s" throws JSONException and aborts the whole conversion; a stored
            // null arrives at the transformer as JSONObject.NULL, not Java null.
            F first = firstTransformer.apply(jsonPairObject.get("f"));
            S second = secondTransformer.apply(jsonPairObject.get("s"));
            resultMap.put(keyTransformer.apply(key), new Pair<>(first, second));
        }
        return resultMap;
    }

    /**
     * Inverse of convertJSONObjectToHashMapWithPair; keys are written with toString, so the
     * reader's key transformer must parse that text back.
     */
    public static <K, F, S> JSONObject convertHashMapWithPairToJSONObject(HashMap<K, Pair<F, S>> map) {
        JSONObject jsonObject = new JSONObject();
        // A null map gives an empty object, never null.
        if (map == null) return jsonObject;  // Return empty JSONObject if map is null

        for (Map.Entry<K, Pair<F, S>> entry : map.entrySet()) {
            try {
                Pair<F, S> pair = entry.getValue();
                // Null pairs are omitted entirely rather than written as an object of nulls.
                if (pair == null) continue;  // Skip entries with null Pair values
                JSONObject pairObject = new JSONObject();
                pairObject.put("f", pair.first != null ? pair.first : JSONObject.NULL);
                pairObject.put("s", pair.second != null ? pair.second : JSONObject.NULL);
                // Entries with a null key are dropped; a failure on one entry is logged and the
                // loop continues with the rest.
                if (entry.getKey() != null) jsonObject.put(entry.getKey().toString(), pairObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Each value must be an array of {"f", "s"} objects, the shape written by
     * convertHashMapWithListPairToJSONObject; any malformed element aborts the whole conversion
     * with JSONException.
     */
    public static <K, F, S> HashMap<K, List<Pair<F, S>>> convertJSONObjectToHashMapWithListPair(JSONObject jsonObject, Function<String, K> keyTransformer, Function<Object, F> firstTransformer, Function<Object, S> secondTransformer) throws JSONException {
        HashMap<K, List<Pair<F, S>>> resultMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            List<Pair<F, S>> pairList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonPairObject = jsonArray.getJSONObject(i);
                F first = firstTransformer.apply(jsonPairObject.get("f"));
                S second = secondTransformer.apply(jsonPairObject.get("s"));
                pairList.add(new Pair<>(first, second));
            }
            resultMap.put(keyTransformer.apply(key), pairList);
        }
        return resultMap;
    }

    /**
     * Unlike the single-pair writer, a null list or a null pair throws inside the try, so that
     * whole key is logged and left out.
     */
    public static <K, F, S> JSONObject convertHashMapWithListPairToJSONObject(HashMap<K, List<Pair<F, S>>> map) {
        JSONObject jsonObject = new JSONObject();
        if (map == null) return jsonObject;  // Return empty JSONObject if map is null

        for (Map.Entry<K, List<Pair<F, S>>> entry : map.entrySet()) {
            try {
                JSONArray jsonArray = new JSONArray();
                List<Pair<F, S>> pairList = entry.getValue();
                for (Pair<F, S> pair : pairList) {
                    JSONObject pairObject = new JSONObject();
                    pairObject.put("f", pair.first != null ? pair.first : JSONObject.NULL);
                    pairObject.put("s", pair.second != null ? pair.second : JSONObject.NULL);
                    jsonArray.put(pairObject);
                }
                if (entry.getKey() != null)
                    jsonObject.put(entry.getKey().toString(), jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Null or empty input gives an empty mutable list; the delimiter is a regular expression, and
     * any non-numeric part throws NumberFormatException to the caller.
     */
    public static List<Integer> parseStringToIntList(String input, String delimiter) {
        if (input == null || input.isEmpty()) return new ArrayList<>();

        return Arrays.stream(input.split(delimiter))
                .map(Integer::parseInt)
                .collect(Collectors.toList());
    }

    /**
     * The result is a fixed-size view backed by the split array, so add and remove throw; trailing
     * empty parts are dropped by split.
     */
    public static List<String> parseStringToStringList(String input, String delimiter) {
        if (input == null || input.isEmpty()) return new ArrayList<>();

        return Arrays.asList(input.split(delimiter));
    }

    /**
     * No null or empty guard: null input throws, and empty input yields one empty part whose parse
     * throws NumberFormatException. Example: "1,2;3" with ";" and "," gives [[1, 2], [3]].
     */
    public static List<List<Integer>> parseStringToNestedIntList(String input, String outerDelimiter, String innerDelimiter) {
        return Arrays.stream(input.split(outerDelimiter))
                .map(str -> Arrays.stream(str.split(innerDelimiter))
                        .map(Integer::parseInt)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * Same shape as the integer version, parsing each part as a double; e.g. "0.5,1|2" with "\\|"
     * and "," gives [[0.5, 1.0], [2.0]]. The pipe needs escaping because delimiters are regular
     * expressions.
     */
    public static List<List<Double>> parseStringToNestedDoubleList(String input, String outerDelimiter, String innerDelimiter) {
        return Arrays.stream(input.split(outerDelimiter))
                .map(str -> Arrays.stream(str.split(innerDelimiter))
                        .map(Double::parseDouble)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * Example: "a:1,2;b:3" with ";", ":" and "," gives a -> [1, 2] and b -> [3]. Keys and values
     * are not trimmed, and a repeated key keeps its last list.
     */
    public static <K, V> HashMap<K, List<V>> parseStringToHashMapWithList(String data, String entryDelimiter, String keyValueDelimiter, String valueDelimiter, Function<String, K> keyMapper, Function<String, V> valueMapper) {

        HashMap<K, List<V>> map = new HashMap<>();

        if (data == null || data.isEmpty()) return map;

        try {
            // If a mapper throws, entries already put stay in the map and the remaining entries
            // are skipped.
            Arrays.stream(data.split(entryDelimiter))
                    .map(entry -> entry.split(keyValueDelimiter, 2)) // Split entry into key and value part
                    .filter(parts -> parts.length == 2) // Ensure the entry is well-formed
                    .forEach(parts -> {
                        K key = keyMapper.apply(parts[0]); // Map key string to desired type
                        // The split limit of 2 above keeps any further key-value delimiters inside
                        // this value part rather than dropping the entry.
                        List<V> values = Arrays.stream(parts[1].split(valueDelimiter))
                                .map(valueMapper) // Map each value string to desired type
                                .collect(Collectors.toList());
                        map.put(key, values);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Parts are trimmed before mapping; a blank or null input gives an empty map.
     */
    public static <K, V> HashMap<K, V> parseStringToHashMap(String data, String entryDelimiter, String keyValueDelimiter, Function<String, K> keyMapper, Function<String, V> valueMapper) {

        HashMap<K, V> map = new HashMap<>();

        if (data == null || data.trim().isEmpty()) return map;

        try {
            // The key-value split has no limit, so an entry like "b=2=3" has three parts and is
            // skipped, while "a=1" is kept.
            Arrays.stream(data.split(entryDelimiter)) // Split entries by entryDelimiter
                    .map(entry -> entry.split(keyValueDelimiter)) // Split each entry into key and value
                    .filter(parts -> parts.length == 2) // Ensure the entry is well-formed
                    .forEach(parts -> {
                        K key = keyMapper.apply(parts[0].trim()); // Map key and trim whitespace
                        V value = valueMapper.apply(parts[1].trim()); // Map value and trim whitespace
                        map.put(key, value); // Add key-value pair to the map
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;

    }

    /**
     * Example: "k:1_2,3_4" with ";", ":", "," and "_" gives k -> [(1, 2), (3, 4)]; a value part
     * without the pair delimiter is silently dropped.
     */
    public static <K, F, S> HashMap<K, List<Pair<F, S>>> parseStringToHashMapWithPairList(String data, String entryDelimiter, String keyValueDelimiter, String valueDelimiter, String pairDelimiter, Function<String, K> keyMapper, Function<String, F> firstMapper, Function<String, S> secondMapper) {
        HashMap<K, List<Pair<F, S>>> map = new HashMap<>();

        if (data == null || data.isEmpty()) return map;

        try {
            Arrays.stream(data.split(entryDelimiter))
                    .map(entry -> entry.split(keyValueDelimiter, 2)) // Split entry into key and value part
                    .filter(parts -> parts.length == 2) // Ensure the entry is well-formed
                    .forEach(parts -> {
                        K key = keyMapper.apply(parts[0]); // Map key string to desired type
                        List<Pair<F, S>> values = Arrays.stream(parts[1].split(valueDelimiter))
                                .map(valuePart -> {
                                    // The limit of 2 keeps extra pair delimiters inside the second
                                    // part, e.g. "1_2_3" gives first "1" and second "2_3".
                                    String[] pairParts = valuePart.split(pairDelimiter, 2); // Split value into pair parts
                                    if (pairParts.length == 2) {
                                        F first = firstMapper.apply(pairParts[0]); // Map first part
                                        S second = secondMapper.apply(pairParts[1]); // Map second part
                                        return new Pair<>(first, second);
                                    }
                                    return null; // Handle malformed pair
                                })
                                .filter(Objects::nonNull) // Filter out any null pairs
                                .collect(Collectors.toList());
                        map.put(key, values);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Like parseStringToHashMapWithList, but keeps entry order and duplicate keys, and trims keys
     * and each value.
     */
    public static <K, V> List<Pair<K, List<V>>> parseStringToListPairList(String input, String entryDelimiter, String keyValueDelimiter, String valueDelimiter, Function<String, K> keyMapper, Function<String, V> valueMapper) {
        List<Pair<K, List<V>>> result = new ArrayList<>();

        if (input == null || input.trim().isEmpty()) return result;

        try {
            String[] entries = input.split(entryDelimiter);
            for (String entry : entries) {
                // Entries without the key-value delimiter are skipped; a mapper exception stops
                // parsing but keeps the pairs already added.
                String[] keyValue = entry.split(keyValueDelimiter, 2); // Split key and value part
                if (keyValue.length == 2) {
                    K key = keyMapper.apply(keyValue[0].trim()); // Map key string to desired type and trim whitespace

                    // Split the value part by valueDelimiter and map each to the desired type
                    List<V> values = Arrays.stream(keyValue[1].split(valueDelimiter))
                            .map(value -> valueMapper.apply(value.trim())) // Map each value string to V and trim whitespace
                            .collect(Collectors.toList());

                    result.add(new Pair<>(key, values)); // Add the pair to the result list
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Ordered key-value pairs that allow repeated keys; e.g. "a=1;a=2" with ";" and "=" gives [(a,
     * 1), (a, 2)].
     */
    public static <K, V> List<Pair<K, V>> parseStringToPairList(String input, String entryDelimiter, String keyValueDelimiter, Function<String, K> keyMapper, Function<String, V> valueMapper) {
        List<Pair<K, V>> result = new ArrayList<>();

        if (input == null || input.trim().isEmpty()) return result;

        try {
            String[] entries = input.split(entryDelimiter); // Split entries by entryDelimiter
            for (String entry : entries) {
                // The limit of 2 lets the value contain the key-value delimiter, so "a=b=c" maps
                // key "a" to "b=c".
                String[] keyValue = entry.split(keyValueDelimiter, 2); // Split key and value part
                if (keyValue.length == 2) {
                    K key = keyMapper.apply(keyValue[0].trim()); // Map key string to desired type and trim whitespace
                    V value = valueMapper.apply(keyValue[1].trim()); // Map value to desired type and trim whitespace
                    result.add(new Pair<>(key, value));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
