package org.talend.jobbuilder.model;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * The target platforms with their p2 os and ws values.
 */
public enum EPlatform {

    WINDOWS("win32", "win32"),
    LINUX("linux", "gtk"),
    MACOSX("macosx", "cocoa");

    private final String os;

    private final String ws;

    EPlatform(String os, String ws) {
        this.os = os;
        this.ws = ws;
    }

    public String getOs() {
        return os;
    }

    public String getWs() {
        return ws;
    }

    /**
     * Matches the constant's name or its os, in any case. A blank targetOs means the platform this
     * JVM runs on.
     */
    public static EPlatform getPlatformInfo(String targetOs) {
        if (StringUtils.isBlank(targetOs)) {
            String osName = System.getProperty("os.name").toLowerCase();
            return osName.startsWith("win") ? WINDOWS : osName.startsWith("mac") ? MACOSX : LINUX;
        }
        for (EPlatform platform : values()) {
            if (platform.name().equalsIgnoreCase(targetOs) || platform.os.equalsIgnoreCase(targetOs)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown targetOs " + targetOs + ", expected one of " + Arrays.toString(values())
                + " or their os " + Arrays.toString(Arrays.stream(values()).map(EPlatform::getOs).toArray()));
    }

}
