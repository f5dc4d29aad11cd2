package com.ericsson.usage;

/**
 * The tool whose usage is reported.
 *
 */
public class Tool {

    private final String name;

    /**
     * @param name        the tool name, sent as given, so it must be URL-safe
     */
    public Tool(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
