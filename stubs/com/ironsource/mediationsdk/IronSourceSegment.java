/** Stand-in for the ironSource SDK's IronSourceSegment: custom key/value pairs naming a user segment (not the real SDK). */
package com.ironsource.mediationsdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class IronSourceSegment {
    private final Map<String, String> customParams = new LinkedHashMap<>();

    public void setCustom(String key, String value) {
        customParams.put(key, value);
    }

    /** The segment name the stand-in reports: "key=value" pairs joined by ";", e.g. "variant=control". */
    String getSegmentName() {
        StringBuilder name = new StringBuilder();
        for (Map.Entry<String, String> entry : customParams.entrySet()) {
            if (name.length() > 0) {
                name.append(';');
            }
            name.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return name.toString();
    }
}
