/*
 * Keeps the first two comma-separated fields of a line as id and version; a line with fewer than
 * two fields throws ArrayIndexOutOfBoundsException.
 */
package org.talend.jobbuilder.model;

/**
 * One line of a bundles.info file: id,version,location,startLevel,autoStart.
 */
public class BundleInfo {

    private final String bundleId;

    private final String bundleVersion;

    public BundleInfo(String line) {
        String[] parts = line.split(",");
        bundleId = parts[0];
        bundleVersion = parts[1];
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

}
