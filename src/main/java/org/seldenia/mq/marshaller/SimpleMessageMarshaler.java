/*
 * Converts payloads to bytes tagged with a content type, and back again. Marshal picks the
 * encoding from the runtime class of the source. Unmarshal picks the decoding from the type string
 * stored in the MarshalledMessage, so the type that marshal writes is what steers the reverse
 * step. Both text paths use the same charsetName field.
 */
package org.seldenia.mq.marshaller;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.util.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple marshaler.
 * 
 */
public class SimpleMessageMarshaler implements MessageMarshaler {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleMessageMarshaler.class);

    public static final String DEFAULT_CHARSET_NAME = "UTF-8";

    /**
     * Used for both encoding and decoding text, so changing it between marshal and unmarshal of
     * one message changes how non-ASCII text comes back.
     */
    private String charsetName = DEFAULT_CHARSET_NAME;

    /**
     * Marshal a specified object to bytes, and transform to a {@link MarshalledMessage}.
     * 
     * @param source the specified object to marshal.
     * @return serialized byte[].
     * @throws IOException
     */
    public MarshalledMessage marshal(Object source) throws IOException {
        MarshalledMessage marshalledMessage = new MarshalledMessage();
        byte[] body = null;
        String type = null;

        // The checks run in order, so byte[] and String are matched before the Serializable
        // branch, and a Message uses its own toByteArray even if it is also Serializable; null
        // matches no instanceof and ends in the IOException below.
        if (source instanceof byte[]) {
            body = (byte[]) source;
            type = CONTENT_TYPE_BYTES;
        } else if (source instanceof String) {
            try {
                body = ((String) source).getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                // An unsupported charset name falls back to the platform default encoding instead
                // of failing.
                body = ((String) source).getBytes();
            }
            type = CONTENT_TYPE_TEXT_PLAIN;
        } else if (source instanceof Map) {
            body = SerializationUtils.serializeMap((Map<String, Object>) source);
            type = CONTENT_TYPE_MAP;
        } else if (source instanceof Message) {
            body = ((Message) source).toByteArray();
            type = CONTENT_TYPE_MESSAGE;
        } else if (source instanceof Serializable) {
            body = SerializationUtils.serializeObject(source);
            type = CONTENT_TYPE_SERIALIZED_OBJECT;
        } else {
            throw new IOException("Can't marshal " + source + " to bytes.");
        }
        marshalledMessage.setBody(body);
        marshalledMessage.setType(type);
        return marshalledMessage;
    }

    /**
     * Unmarshal a byte[] to build the origin object.
     * 
     * @param packetWrapper
     * @return the origin object.
     * @throws IOException
     */
    public Object unmarshal(MarshalledMessage packetWrapper) throws IOException {
        String type = packetWrapper.getType();
        Object result = null;
        if (null == type) {
            throw new IllegalArgumentException("The type of transformed data can't be null.");
        }

        // A type that matches no branch, such as CONTENT_TYPE_JSON or CONTENT_TYPE_XML, falls
        // through and returns null rather than throwing.
        if (type.equals(CONTENT_TYPE_BYTES)) {
            result = packetWrapper.getBody();
        } else if (type.equals(CONTENT_TYPE_TEXT_PLAIN)) {
            try {
                result = new String(packetWrapper.getBody(), getCharsetName());
            } catch (UnsupportedEncodingException ignore) {
                // Mirrors the fallback in marshal, so text encoded with the platform default after
                // an unknown charset decodes the same way on this machine.
                result = new String(packetWrapper.getBody());
            }
        } else if (type.equals(CONTENT_TYPE_MAP)) {
            try {
                result = SerializationUtils.desrializeToMap(packetWrapper.getBody());
            } catch (IOException e) {
                LOG.error("Could not deserialize bytes to map, due to " + e, e);
                throw e;
            }
        } else if (type.equals(CONTENT_TYPE_MESSAGE)) {
            // Message bodies are not unmarshalled here; the result stays null.
        } else if (type.equals(CONTENT_TYPE_SERIALIZED_OBJECT)) {
            result = SerializationUtils.deserializeToObject(packetWrapper.getBody());
        }
        return result;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }
}
