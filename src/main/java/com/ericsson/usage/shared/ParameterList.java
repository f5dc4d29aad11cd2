package com.ericsson.usage.shared;

import java.util.ArrayList;

/**
 * The body of one post: a JSON list of usage data.
 *
 */
public class ParameterList extends ArrayList<Parameters> {

    private static final long serialVersionUID = 1L;

    /**
     * @param parameters  the one usage record the list holds
     */
    public ParameterList(final Parameters parameters) {
        add(parameters);
    }
}
