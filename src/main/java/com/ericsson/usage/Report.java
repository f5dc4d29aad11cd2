package com.ericsson.usage;

/**
 * One usage record of the tool.
 *
 */
public class Report {

    private final String mode;
    private final String version;

    /**
     * @param mode        the mode the tool ran in
     * @param version     the tool version
     */
    public Report(final String mode, final String version) {
        this.mode = mode;
        this.version = version;
    }

    public String getMode() {
        return mode;
    }

    public String getVersion() {
        return version;
    }
}
