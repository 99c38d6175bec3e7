/*
 * Base for named resource limits; it holds only the name.
 */
package org.seldenia.mq.usage;

/**
 * A named resource limit.
 */
public abstract class Usage {

    private final String name;

    protected Usage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
