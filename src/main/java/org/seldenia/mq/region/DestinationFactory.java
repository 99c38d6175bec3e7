/*
 * Abstract factory that creates destinations by name, removes their storage and lists the names it
 * knows.
 */
package org.seldenia.mq.region;

import java.io.IOException;
import java.util.Collection;

public abstract class DestinationFactory {

    public abstract Destination createDestination(String destName) throws IOException;

    public abstract void removeDestination(Destination destination);

    public abstract Collection<String> getDestinations();
}
