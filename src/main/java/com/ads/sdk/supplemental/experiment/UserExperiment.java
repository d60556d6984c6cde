/*
 * Records one user's allocation in an experiment: the definition it was made against, the chosen
 * variant index, the 0..99 hash bucket and the bucket list for each variant, plus its text form
 * for storage.
 */
package com.ads.sdk.supplemental.experiment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserExperiment {
    protected Experiment experiment = null;
    protected String chosenVariant = "";
    protected String hashValue = "";
    protected HashMap<Integer, List<Integer>> distributions = new HashMap<>();

    protected UserExperiment(Experiment experiment, String chosenVariant, String hashValue, HashMap<Integer, List<Integer>> distributions) {
        // A null experiment leaves every field at its default.
        if (experiment == null)
            return;
        this.experiment = experiment;
        this.chosenVariant = chosenVariant;
        this.hashValue = hashValue;
        this.distributions = distributions;
    }

    /**
     * Produces the eight colon-separated fields that loadData reads back; for example
     * name:2:100:1:50_50:1:73:0=0_1_…_49^1=50_…_99 records variants 50/50, chosen variant 1 and
     * bucket 73.
     */
    public String parseToString() {
        String offCodeVerStr = String.join("_", experiment.offCodeVersions);
        String variantStr = String.join("_", experiment.variants);
        StringBuilder distributionsStr = new StringBuilder();
        for (Map.Entry<Integer, List<Integer>> data : distributions.entrySet()) {
            if (distributionsStr.length() > 0)
                distributionsStr.append("^");
            distributionsStr.append(data.getKey()).append("=");
            StringBuilder valuesStr = new StringBuilder();
            for (Integer val : data.getValue()) {
                if (valuesStr.length() > 0)
                    valuesStr.append("_");
                valuesStr.append(val);
            }
            distributionsStr.append(valuesStr);
        }

        return "" + experiment.name + ":" + experiment.version + ":" + experiment.timestamp + ":" + offCodeVerStr + ":" + variantStr + ":" + chosenVariant + ":" + hashValue + ":" + distributionsStr;
    }
}
