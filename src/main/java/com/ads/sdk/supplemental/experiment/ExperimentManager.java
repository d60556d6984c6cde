/*
 * Assigns the user to a variant of each downloaded experiment and keeps that assignment across
 * runs. initialise loads saved allocations from a file once; syncToServer, throttled by an
 * interval, downloads the config, and respHandler compares each definition with the stored
 * allocation, then allocates fresh, reallocates fully or moves only resized buckets. It also
 * queues tracking for changed experiments and writes the whole map back to the file. A user is
 * placed by hashing user id, timestamp and name into a bucket 0..99, and each variant owns a list
 * of buckets. getChosenVariant reads the result; the map is shared under this object's lock.
 */
package com.ads.sdk.supplemental.experiment;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.FileOperations;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.downloadManager.DownloadCallbacks;
import com.ads.sdk.supplemental.downloadManager.DownloadManager;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.user.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class ExperimentManager {
    /**
     * Single instance, created on the first getInstance call.
     */
    private static ExperimentManager experimentManager = null;
    /**
     * Both loadData and saveData use this file; it holds one JSON object whose userExp string has
     * one record per experiment.
     */
    private static final String fileName = "exp_data.json";

    private boolean initDone = false;
    /**
     * Units follow Util.getCurrentTimeStamp and are compared with
     * Constants.ExperimentsSyncInterval.
     */
    private long lastSyncAt = 0;

    /**
     * Keyed by the experiment name from the config; read and replaced under this object's lock by
     * respHandler, getChosenVariant and loadData's final swap.
     */
    private HashMap<String, UserExperiment> userExperiments = new HashMap<>();

    private ExperimentManager() {
    }

    public static ExperimentManager getInstance() {
        if (experimentManager == null)
            experimentManager = new ExperimentManager();
        return experimentManager;
    }

    public void initialise(final Activity activity) {
        if (initDone || activity == null) return;
        // Set before loading starts, so later calls return at once even while the first load is
        // still running.
        initDone = true;

        loadData(activity);
    }

    private void loadData(final Activity activity) {
        if (activity == null) return;
        Runnable runnable = () -> {
            // Records are read into a map of their own. It then takes the map's place, keeping
            // what a download has allocated meanwhile. A parse error midway keeps the records
            // read so far. An empty file keeps the current map.
            HashMap<String, UserExperiment> loadedExperiments = new HashMap<>();
            try {
                String data = FileOperations.readFile(activity, fileName);
                if (data.isEmpty())
                    return;
                JSONObject obj = new JSONObject(data);
                String userExpStr = obj.optString("userExp");
                if (userExpStr.isEmpty())
                    return;
                // Records are separated by ';' and fields by ':'; a record with fewer than eight
                // fields is skipped, and any fields beyond the eighth are ignored.
                String[] arr = userExpStr.split(";");
                for (String expStr : arr) {
                    String[] expStrArr = expStr.split(":");
                    if (expStrArr.length < 8)
                        continue;
                    Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: loadData: userExperiments 1: " + Arrays.toString(expStrArr));
                    String name = expStrArr[0];
                    String version = expStrArr[1];
                    String timestamp = expStrArr[2];
                    List<String> offCodeVerList = Util.parseStringToStringList(expStrArr[3], "_");
                    List<String> variantList = Util.parseStringToStringList(expStrArr[4], "_");
                    String chosenVariant = expStrArr[5];
                    String hashValue = expStrArr[6];
                    // The eighth field has the form parseToString writes: variant=bucket_bucket,
                    // with entries joined by '^'.
                    HashMap<Integer, List<Integer>> distributions = Util.parseStringToHashMapWithList(expStrArr[7], "\\^", "=", "_", Integer::parseInt, Integer::parseInt);

                    // The map key is the stored name even when Experiment falls back to its
                    // defaults for invalid fields.
                    Experiment experiment = new Experiment(name, version, timestamp, offCodeVerList, variantList);
                    loadedExperiments.put(name, new UserExperiment(experiment, chosenVariant, hashValue, distributions));
                }
                Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: loadData: userExperiments: " + loadedExperiments.toString());
            } catch (Exception e) {
                Log.e("CoreGameSDK", "Experiments: Native: ExperimentManager: loadData: exception: " + e.getMessage());
            }
            synchronized (this) {
                loadedExperiments.putAll(userExperiments);
                userExperiments = loadedExperiments;
            }
        };
        // On the main thread the load runs on a background pool and initialise returns before it
        // finishes, so getChosenVariant may return 0 until the swap above; off the main thread it
        // runs inline.
        if (Util.isMainThread()) CompletableFuture.runAsync(runnable);
        else runnable.run();
    }

    private void saveData(final Activity activity, final String data) {
        if (activity == null) return;
        // Each call passes the complete serialized map, so the file content reflects the whole
        // state at the time of that response.
        Runnable runnable = () -> FileOperations.writeFile(activity, fileName, data);
        if (Util.isMainThread()) CompletableFuture.runAsync(runnable);
        else runnable.run();
    }

    public void syncToServer(final Activity activity) {
        long currentTs = Util.getCurrentTimeStamp();
        // Throttles downloads: calls within Constants.ExperimentsSyncInterval of the last started
        // download do nothing.
        if ((currentTs - lastSyncAt) < Constants.ExperimentsSyncInterval)
            return;
        // Stamped before the request goes out, so a failed download still blocks retries until the
        // interval passes.
        lastSyncAt = currentTs;

        downloadExperiments(activity);
    }

    private void downloadExperiments(Activity activity) {
        // Only a successful response reaches respHandler; on failure the stored allocations stay
        // as they are.
        DownloadManager.downloadJson(activity, getConfigUrl(), new DownloadCallbacks() {
            @Override
            public void onDownloadSuccess(String jsonResponse) {
                try {
                    Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: downloadExperiments: onDownloadSuccess: " + jsonResponse);
                    respHandler(activity, jsonResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronized so the whole comparison, update and serialization see one consistent map
     * against getChosenVariant and the loadData swap.
     */
    private synchronized void respHandler(final Activity activity, final String responseBody) {
        try {
            if (responseBody == null || responseBody.isEmpty())
                return;
            if (userExperiments == null)
                userExperiments = new HashMap<>();
            String name;
            Experiment experiment;
            UserExperiment preUserExp;
            StringBuilder sharedTracking = new StringBuilder();
            // Each top-level key is an experiment name; values that are not JSON objects are
            // skipped.
            JSONObject obj = new JSONObject(responseBody);
            Iterator<String> jsonKeyIter = obj.keys();
            while (jsonKeyIter.hasNext()) {
                name = jsonKeyIter.next();
                Object expValue = obj.get(name);

                if (!(expValue instanceof JSONObject))
                    continue;

                JSONObject gameExpJsonObj = (JSONObject) expValue;
                // ev is the version, ts the timestamp, off_cv the switched-off code versions and
                // info the bucket count per variant, such as "50_50"; missing keys read as empty
                // strings.
                String version = gameExpJsonObj.optString("ev", "");
                String timestamp = gameExpJsonObj.optString("ts", "");
                List<String> offCodeVerList = Util.parseStringToStringList(gameExpJsonObj.optString("off_cv", ""), "_");
                List<String> variantList = Util.parseStringToStringList(gameExpJsonObj.optString("info", ""), "_");
                Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: respHandler: gameExperiment: " + version + " " + timestamp + " " + offCodeVerList + " " + variantList);

                // If ev or ts is empty or info yields fewer than two variants, the Experiment
                // keeps its defaults, and it is still compared and allocated under this key.
                experiment = new Experiment(name, version, timestamp, offCodeVerList, variantList);
                preUserExp = userExperiments.get(name);
                // Decided against the previous definition, before the map entry is replaced below.
                boolean fireTracking = shouldFireTracking(experiment, preUserExp);
                UserExperiment currentUserExp = preUserExp;
                boolean dbUpdate = true;
                // With no prior entry, allocate fresh. A changed ts means a full reallocation,
                // which also rehashes the user because the hash includes the timestamp. A changed
                // ev, or changed info, keeps the hash and moves only resized buckets. If only off_cv
                // changed, the allocation is kept and takes the new definition.
                if (preUserExp == null) {
                    Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: respHandler: allocateVariant");
                    currentUserExp = allocateVariant(experiment);
                } else if (!preUserExp.experiment.timestamp.equals(experiment.timestamp)) {
                    Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: respHandler: performCompleteReallocation");
                    currentUserExp = performCompleteReallocation(experiment);
                } else if (!preUserExp.experiment.version.equals(experiment.version) || !preUserExp.experiment.variants.equals(experiment.variants)) {
                    Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: respHandler: performLimitedReallocation");
                    currentUserExp = performLimitedReallocation(preUserExp, experiment);
                } else {
                    preUserExp.experiment = experiment;
                    // The existing entry was updated in place, so no put is needed; the file is
                    // still rewritten below.
                    dbUpdate = false;
                }

                // A null from a failed allocation keeps the previous entry, if there is one.
                if (dbUpdate && currentUserExp != null)
                    userExperiments.put(name, currentUserExp);
                if (fireTracking && currentUserExp != null) {
                    if (sharedTracking.length() > 0)
                        sharedTracking.append("^");
                    // Tracking fields: name, version, this build's code version, 1 if that code
                    // version is allowed else 0, switched-off versions joined by '_', and the
                    // chosen variant; experiments are joined by '^'.
                    String expStr = currentUserExp.experiment.name + ":" +
                            currentUserExp.experiment.version + ":" +
                            ExperimentConstants.getCodeVersion(currentUserExp.experiment.name) + ":" +
                            isUserCodeVersionAllowedForExperiment(currentUserExp) + ":" +
                            String.join("_", currentUserExp.experiment.offCodeVersions) + ":" +
                            currentUserExp.chosenVariant;
                    sharedTracking.append(TrackerController.getInstance().createSharedTracking("experiment", expStr, ""));
                }
            }
            // All changed experiments of one response go into a single pending tracking update.
            if (sharedTracking.length() > 0)
                TrackerController.getInstance().updateInPendingTracking(sharedTracking.toString());

            StringBuilder userExpStrNew = new StringBuilder();
            // Serializes every entry, not only the changed ones, in HashMap order and joined by
            // ';', the format loadData splits.
            for (String key : userExperiments.keySet()) {
                UserExperiment userExp = userExperiments.get(key);
                if (userExp == null)
                    continue;
                if (userExpStrNew.length() > 0)
                    userExpStrNew.append(";");
                userExpStrNew.append(userExp.parseToString());
            }
            Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: respHandler: userExpStr: " + userExpStrNew);
            JSONObject object = new JSONObject();
            // Wrapped as {"userExp": ...}, the key loadData reads.
            object.put("userExp", userExpStrNew.toString());
            saveData(activity, object.toString());
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Experiments: Native: ExperimentManager: respHandler: exception: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh allocation: a placeholder variant and hash, then the real hash, then an empty
     * distribution map, which makes getVariantForExperiment lay out the buckets from scratch.
     */
    protected UserExperiment allocateVariant(Experiment experiment) {
        if (experiment == null)
            return null;
        try {
            UserExperiment userExperiment = new UserExperiment(experiment, "0", "0", new HashMap<>());
            userExperiment = getHashForExperiment(userExperiment, experiment);
            return getVariantForExperiment(userExperiment, experiment);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Experiments: Native: ExperimentManager: allocateVariant: exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Drops the old hash and bucket lists entirely; because the hash includes the timestamp, the
     * user may land in a different bucket.
     */
    private UserExperiment performCompleteReallocation(Experiment experiment) {
        if (experiment == null)
            return null;
        return allocateVariant(experiment);
    }

    /**
     * Keeps the user's hash and moves only the buckets that resized variants gain or lose; it
     * updates and returns the same object it was given.
     */
    private UserExperiment performLimitedReallocation(UserExperiment userExperiment, Experiment currentExperiment) {
        if (userExperiment == null || currentExperiment == null)
            return null;

        try {
            // Without a stored hash there is nothing to keep, so it falls back to a fresh
            // allocation.
            if (userExperiment.hashValue == null || userExperiment.hashValue.isEmpty())
                return allocateVariant(currentExperiment);
            // userExperiment.experiment must still hold the old definition here, since
            // getVariantForExperiment reads the old counts from it; setting the new one first
            // would make every count look unchanged.
            UserExperiment newUserExperiment = getVariantForExperiment(userExperiment, currentExperiment);
            newUserExperiment.experiment = currentExperiment;
            return newUserExperiment;
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Experiments: Native: ExperimentManager: performLimitedReallocation: exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * The same user id, timestamp and name always give the same bucket, so the user stays in place
     * across syncs and restarts until the timestamp changes.
     */
    private UserExperiment getHashForExperiment(UserExperiment userExperiment, Experiment experiment) {
        if (userExperiment == null || experiment == null)
            return null;
        try {
            String concatenatedString = String.join("|", User.getInstance().userData.userId, experiment.timestamp, experiment.name);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(concatenatedString.getBytes(StandardCharsets.UTF_8));
            // Bucket the user into 0..99 using the first four bytes of the hash
            int result = 0;
            for (int i = 0; i < 4 && i < hash.length; i++) {
                // Builds a big-endian int from the four bytes; for example 00 00 00 7B gives 123,
                // which is stored as bucket 23.
                result = (result & 0xFFFFFF) << 8 | (hash[i] & 0xFF);
            }
            userExperiment.hashValue = String.valueOf(Math.abs(result) % 100);
        } catch (Exception e) {
            // If hashing fails, the user falls into bucket 0.
            userExperiment.hashValue = "0";
        }
        Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: getHashForExperiment: " + experiment + " " + userExperiment + " " + userExperiment.hashValue);
        return userExperiment;
    }

    /**
     * Fills the bucket lists for the current variant counts, then picks the variant whose list
     * holds the user's hash bucket; it updates and returns the object it was given.
     */
    private UserExperiment getVariantForExperiment(UserExperiment userExperiment, Experiment currentExperiment) {
        if (userExperiment == null || currentExperiment == null)
            return null;
        List<String> oldVariants = userExperiment.experiment.variants;
        List<String> currVariants = currentExperiment.variants;
        Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: " + oldVariants + " " + currVariants);
        // With no lists yet, it lays out consecutive ranges; for example counts ["30","70"] give
        // variant 0 buckets 0..29 and variant 1 buckets 30..99.
        if (userExperiment.distributions.size() == 0) {
            int offset = 0;
            for (int i = 0; i < currVariants.size(); i++) {
                int count = Integer.parseInt(currVariants.get(i));
                List<Integer> values = new ArrayList<>();
                for (int j = offset; j < offset + count; j++) {
                    values.add(j);
                }
                userExperiment.distributions.put(i, values);
                offset += count;
            }
        } else {
            // Move buckets freed by shrunk variants over to grown ones
            List<Pair<Integer, Integer>> decreasedData = new ArrayList<>();
            List<Pair<Integer, Integer>> increasedData = new ArrayList<>();
            // Walks the longer of the two count lists: a variant only in the new list counts as
            // grown by its whole count, and one only in the old list as shrunk by its whole count.
            for (int i = 0; ; i++) {
                if (i < currVariants.size() && i < oldVariants.size()) {
                    int newVal = Integer.parseInt(currVariants.get(i));
                    int oldVal = Integer.parseInt(oldVariants.get(i));
                    if (newVal < oldVal) {
                        decreasedData.add(new Pair<>(i, Math.abs(newVal - oldVal)));
                    } else if (newVal > oldVal) {
                        increasedData.add(new Pair<>(i, Math.abs(newVal - oldVal)));
                    }
                } else if (i < currVariants.size()) {
                    int newVal = Integer.parseInt(currVariants.get(i));
                    increasedData.add(new Pair<>(i, newVal));
                } else if (i < oldVariants.size()) {
                    int oldVal = Integer.parseInt(oldVariants.get(i));
                    decreasedData.add(new Pair<>(i, oldVal));
                } else {
                    break;
                }
            }
            Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: changed data: " + decreasedData + " " + increasedData);
            HashMap<Integer, List<Integer>> curDistribution = new HashMap<>();
            // Copies each list into an ArrayList so the sorting and trimming below work on mutable
            // lists, which replace the old map at the end.
            userExperiment.distributions.forEach((variantId, values) -> curDistribution.put(variantId, new ArrayList<>(values)));
            List<Integer> freeNum = new ArrayList<>();
            for (Pair<Integer, Integer> pair : decreasedData) {
                if (curDistribution.containsKey(pair.first)) {
                    List<Integer> values = curDistribution.get(pair.first);
                    if (values == null)
                        continue;
                    // Sorted so a shrunk variant gives up its highest buckets; for example, going
                    // from 50_50 to 40_60 frees 40..49 from variant 0.
                    Collections.sort(values);
                    int count = pair.second;
                    // Shrinking by more than a variant holds frees all its buckets; a variant left
                    // with none is removed from the map.
                    int startIndex = Math.max(0, values.size() - count);
                    freeNum.addAll(values.subList(startIndex, values.size()));
                    values.subList(startIndex, values.size()).clear();
                    if (values.size() == 0)
                        curDistribution.remove(pair.first);
                    else curDistribution.put(pair.first, values);
                }
            }
            // Grown variants, in index order, take the lowest free buckets; in the example variant
            // 1 becomes 50..99 plus 40..49, and users in 0..39 and 50..99 keep their variant.
            Collections.sort(freeNum);
            Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: freeNumbers: " + freeNum);
            Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: curDistributions: " + curDistribution);
            for (Pair<Integer, Integer> pair : increasedData) {
                if (curDistribution.containsKey(pair.first)) {
                    List<Integer> values = curDistribution.get(pair.first);
                    if (values == null)
                        continue;
                    int count = pair.second;
                    // Takes at most what is free; clearing the taken prefix below leaves the rest
                    // for the next grown variant.
                    for (int i = 0; (i < freeNum.size() && i < count); i++) {
                        values.add(freeNum.get(i));
                    }
                    curDistribution.put(pair.first, values);
                    freeNum.subList(0, Math.min(count, freeNum.size())).clear();
                } else {
                    // A new variant, or one that earlier lost all its buckets, starts a new list.
                    List<Integer> values = new ArrayList<>();
                    int count = pair.second;
                    for (int i = 0; (i < freeNum.size() && i < count); i++) {
                        values.add(freeNum.get(i));
                    }
                    curDistribution.put(pair.first, values);
                    freeNum.subList(0, Math.min(count, freeNum.size())).clear();
                }
            }
            userExperiment.distributions = curDistribution;
        }
        Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: userExperiment.distributions: " + userExperiment.distributions);

        int hashValue = Integer.parseInt(userExperiment.hashValue);
        // Stays "0" when no list holds the user's bucket, for example a bucket that was freed but
        // not taken by any grown variant.
        String chosenVariant = "0";
        for (Map.Entry<Integer, List<Integer>> data : userExperiment.distributions.entrySet()) {
            int variant = data.getKey();
            if (data.getValue().contains(hashValue)) {
                chosenVariant = variant + "";
            }
        }
        userExperiment.chosenVariant = chosenVariant;
        Logger.d("CoreGameSDK", "Experiments: Native: ExperimentManager: getVariantForExperiment: updated userExp: " + userExperiment);
        return userExperiment;
    }

    /**
     * Returns 0 for an experiment not in the map, an empty chosen variant, or when this build's
     * code version is in off_cv (such as big_break_ad with off_cv ["1"]); otherwise it returns the
     * stored variant, with negatives raised to 0 and parse errors giving 0.
     */
    public synchronized int getChosenVariant(String expName) {
        try {
            if (userExperiments == null || !userExperiments.containsKey(expName))
                return 0;
            UserExperiment userExperiment = userExperiments.get(expName);
            if (userExperiment == null)
                return 0;
            List<String> offCodeVerList = userExperiment.experiment.offCodeVersions;
            String codeVersion = ExperimentConstants.getCodeVersion(expName);
            int val = 0;
            if (!codeVersion.isEmpty() && !offCodeVerList.contains(codeVersion) && !userExperiment.chosenVariant.isEmpty())
                val = Integer.parseInt(userExperiment.chosenVariant);
            return Math.max(val, 0);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Experiments: Native: ExperimentManager: getChosenVariant: exception: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Fills the path template's placeholders: fixed environment and client values, then the
     * company name and game id from Constants.
     */
    private String getConfigUrl() {
        String urlStr = "https://www.sdk-config.example/misc_web_server/experiments/%env%/%cli%/%name%/%gid%/config.json";
        urlStr = urlStr.replace("%env%", "prod");
        urlStr = urlStr.replace("%cli%", "0");
        urlStr = urlStr.replace("%name%", Constants.GetCompanyName());
        urlStr = urlStr.replace("%gid%", "" + Constants.GetGameId());
        return urlStr;
    }

    /**
     * Gives "1" when this build's code version for the experiment is not switched off and "0"
     * otherwise, the same code-version test that getChosenVariant applies.
     */
    private static String isUserCodeVersionAllowedForExperiment(UserExperiment userExperiment) {
        List<String> offCodeVerList = userExperiment.experiment.offCodeVersions;
        String codeVersion = ExperimentConstants.getCodeVersion(userExperiment.experiment.name);
        return (codeVersion.isEmpty() || offCodeVerList.contains(codeVersion)) ? "0" : "1";
    }

    /**
     * True when there is no previous allocation, or when ts, ev, off_cv or the variant counts
     * differ; off_cv and the counts are compared through areListsEqual, so reordering alone fires
     * nothing.
     */
    private boolean shouldFireTracking(Experiment newExperiment, UserExperiment userExperiment) {
        if (userExperiment == null || newExperiment == null || userExperiment.experiment == null)
            return true;

        if (!newExperiment.timestamp.equals(userExperiment.experiment.timestamp))
            return true;

        if (!newExperiment.version.equals(userExperiment.experiment.version))
            return true;

        if (!areListsEqual(newExperiment.offCodeVersions, userExperiment.experiment.offCodeVersions))
            return true;

        if (!areListsEqual(newExperiment.variants, userExperiment.experiment.variants))
            return true;

        return false;
    }

    /**
     * Treats lists as equal when they have the same size and the same distinct elements, ignoring
     * order; duplicates count only toward the size, so ["50","50","0"] equals ["50","0","0"]. Two
     * nulls are equal; one null is not.
     */
    public static <T> boolean areListsEqual(List<T> list1, List<T> list2) {
        if (list1 == list2)
            return true;
        if (list1 == null || list2 == null)
            return false;
        if (list1.isEmpty() && list2.isEmpty())
            return true;
        if (list1.isEmpty() || list2.isEmpty() || list1.size() != list2.size())
            return false;

        Set<T> set1 = new HashSet<>(list1);
        Set<T> set2 = new HashSet<>(list2);

        return set1.equals(set2);
    }
}
