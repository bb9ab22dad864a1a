package org.talend.jobbuilder.model;

import java.util.Arrays;
import java.util.List;

/**
 * Whole lines of a child process's output that end the build. A delayed error lets the lines that
 * follow it reach the log first.
 */
public enum ERuntimeError {

    P2_INSTALL_FAILED("Installation failed.", null, true),
    JVM_CREATION_FAILED("Error: Could not create the Java Virtual Machine.",
            "The p2 director's JVM could not start: check the java on PATH and its options.", false);

    private final String originalError;

    private final String friendlyError;

    private final boolean delay;

    ERuntimeError(String originalError, String friendlyError, boolean delay) {
        this.originalError = originalError;
        this.friendlyError = friendlyError;
        this.delay = delay;
    }

    public String getOriginalError() {
        return originalError;
    }

    public String getFriendlyError() {
        return friendlyError;
    }

    public boolean isDelay() {
        return delay;
    }

    public static List<ERuntimeError> getErrorsForP2Install() {
        return Arrays.asList(P2_INSTALL_FAILED, JVM_CREATION_FAILED);
    }

}
