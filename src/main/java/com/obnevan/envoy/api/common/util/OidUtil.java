/*
 * Static helpers that build and slice SNMP OIDs with SNMP4J. Each prefix-based builder appends to
 * a clone, so the caller's prefix OID is left unchanged.
 */
package com.obnevan.envoy.api.common.util;

import org.snmp4j.smi.OID;

public final class OidUtil {
    private OidUtil() {}

    public static OID oid(OID prefix, OID suffix) {
        // The clone is what gets appended to, so shared prefix constants can be reused safely
        // across calls.
        OID result = (OID) prefix.clone();
        result.append(suffix);
        return result;
    }

    public static OID oid(OID prefix, int... suffix) {
        OID result = (OID) prefix.clone();
        result.append(new OID(suffix));
        return result;
    }

    public static OID oid(OID prefix, String suffix) {
        OID result = (OID) prefix.clone();
        result.append(suffix);
        return result;
    }

    public static OID oid(String oid) {
        // A null string yields an empty OID instead of failing.
        return oid != null ? new OID(oid) : new OID();
    }

    public static OID oid(int... oid) {
        return new OID(oid);
    }

    /**
     * Drops the first varsToCut sub-identifiers and keeps the rest, so 1.3.6.1.2 with 2 gives
     * 6.1.2.
     */
    public static OID rightEnd(OID source, int varsToCut) {
        return new OID(source.toIntArray(), varsToCut, source.size() - varsToCut);
    }

    /**
     * Keeps only the last length sub-identifiers, so 1.3.6.1.2 with 2 gives 1.2.
     */
    public static OID last(OID source, int length) {
        return new OID(source.toIntArray(), source.size() - length, length);
    }
}
