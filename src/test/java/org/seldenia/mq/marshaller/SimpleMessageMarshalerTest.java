/*
 * Checks that the marshaler turns byte arrays, strings, maps and dates into bytes and back into
 * equal values, and that marshalling a plain Object fails with an IOException.
 */
package org.seldenia.mq.marshaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SimpleMessageMarshalerTest {

    private final SimpleMessageMarshaler marshaler = new SimpleMessageMarshaler();

    private Object roundTrip(Object source) throws IOException {
        return marshaler.unmarshal(marshaler.marshal(source));
    }

    @Test
    public void supportedTypesRoundTripAndOthersFail() throws Exception {
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) roundTrip(new byte[] { 1, 2 }));
        // The umlaut and sharp s check that characters outside ASCII survive the round trip
        // unchanged.
        assertEquals("Grüße", roundTrip("Grüße"));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("total", 3);
        assertEquals(map, roundTrip(map));
        assertEquals(new Date(42), roundTrip(new Date(42)));
        try {
            // A type with no marshalled form must raise IOException; reaching fail() means it was
            // accepted.
            marshaler.marshal(new Object());
            fail();
        } catch (IOException expected) {
        }
    }
}
