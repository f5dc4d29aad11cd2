package com.ericsson.usage.shared;

import java.util.Collections;
import java.util.List;

/**
 * The usage data posted as JSON; each field is a key of the posted document.
 *
 */
public class Parameters {

    private final String timestamp;
    private final String os;
    private final String javaversion;
    private final String user;
    private final String toolname;
    private final String version;
    private final List<String> flag;
    private final String mode;
    private final boolean valid;
    private int hash;

    /**
     * @param timestamp   the time of the report, in epoch milliseconds
     * @param os          the operating system
     * @param javaversion the Java version
     * @param user        the user name
     * @param toolname    the tool name
     * @param version     the tool version
     * @param flag        the flag, the one that getFlag holds
     * @param mode        the mode the tool ran in
     * @param valid       whether the record is valid
     */
    public Parameters(final String timestamp, final String os, final String javaversion, final String user,
            final String toolname, final String version, final String flag, final String mode, final boolean valid) {
        this.timestamp = timestamp;
        this.os = os;
        this.javaversion = javaversion;
        this.user = user;
        this.toolname = toolname;
        this.version = version;
        this.flag = Collections.singletonList(flag);
        this.mode = mode;
        this.valid = valid;
    }

    public String getOs() {
        return os;
    }

    public String getJavaversion() {
        return javaversion;
    }

    public String getUser() {
        return user;
    }

    public String getToolname() {
        return toolname;
    }

    public List<String> getFlag() {
        return flag;
    }

    public void setHash(final int hash) {
        this.hash = hash;
    }
}
