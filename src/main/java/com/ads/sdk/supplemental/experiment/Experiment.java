/*
 * Holds one experiment definition: name, version, timestamp, switched-off code versions and the
 * bucket count for each variant.
 */
package com.ads.sdk.supplemental.experiment;

import java.util.ArrayList;
import java.util.List;

class Experiment {
    protected String name = "";
    protected String version = "0";
    protected String timestamp = "0";
    protected List<String> offCodeVersions = new ArrayList<>();
    protected List<String> variants = new ArrayList<>();

    protected Experiment(String name, String version, String timestamp, List<String> offCodeVersions, List<String> variants) {
        // Invalid input leaves the defaults in place: empty name, version "0", timestamp "0" and
        // empty lists. Valid lists are stored as passed, not copied.
        if (name.isEmpty() || version.isEmpty() || timestamp.isEmpty() || variants.size() < 2)
            return;

        this.name = name;
        this.version = version;
        this.timestamp = timestamp;
        this.offCodeVersions = offCodeVersions;
        this.variants = variants;
    }
}
