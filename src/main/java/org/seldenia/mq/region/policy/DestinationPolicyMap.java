/*
 * Maps destination-name regex patterns to policy entries, with the "*" entry as a fallback.
 * Registration keeps entries in insertion order, and lookup chooses among the patterns that match.
 */
package org.seldenia.mq.region.policy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class DestinationPolicyMap {

    private Map<String, DestinationPolicyEntry> policies = new LinkedHashMap<String, DestinationPolicyEntry>();

    private DestinationPolicyEntry defaultDestinationPolicyEntry;

    private static final String DESTINATION_NAME_WILECARD_ANY = "*";

    public DestinationPolicyMap() {
        super();
    }

    public void addDestinationPolicy(DestinationPolicyEntry policy) {
        // Every "*" entry replaces the default, even when the map already holds an earlier "*"
        // entry under that key.
        if (DESTINATION_NAME_WILECARD_ANY.equals(policy.getDestinationName())) {
            defaultDestinationPolicyEntry = policy;
        }
        // Only the first entry per name is kept; later duplicates are ignored.
        if (!policies.containsKey(policy.getDestinationName())) {
            policies.put(policy.getDestinationName(), policy);
        }
    }

    public DestinationPolicyEntry getDestinationPolicyForName(String physicalName) {
        TreeSet<String> choosedPolicies = new TreeSet<String>();
        Set<String> physicalNamePatterns = policies.keySet();
        for (String pn : physicalNamePatterns) {
            // the wildcard entry is served as the default below and is no valid regex
            if (DESTINATION_NAME_WILECARD_ANY.equals(pn)) {
                continue;
            }
            if (Pattern.matches(pn, physicalName)) {
                choosedPolicies.add(pn);
            }
        }
        DestinationPolicyEntry entry = null;
        if (!choosedPolicies.isEmpty()) {
            entry = policies.get(choosedPolicies.last());
        }
        if (null == entry) {
            entry = defaultDestinationPolicyEntry;
        }
        return entry;
    }

    /**
     * Routes each entry through addDestinationPolicy, so the "*" and duplicate rules apply here as
     * well.
     */
    public void setDestinationPolicyEntries(List<DestinationPolicyEntry> policies) {
        for (DestinationPolicyEntry p : policies) {
            addDestinationPolicy(p);
        }
    }

    public DestinationPolicyEntry getDefaultDestinationPolicyEntry() {
        return defaultDestinationPolicyEntry;
    }

    /**
     * Sets the fallback without adding it to the pattern map.
     */
    public void setDefaultDestinationPolicyEntry(DestinationPolicyEntry defaultDestinationPolicyEntry) {
        this.defaultDestinationPolicyEntry = defaultDestinationPolicyEntry;
    }
}
