package org.seldenia.mq.marshaller;

import java.io.IOException;

/**
 * Marshal (serialize) an object to bytes and back.
 * 
 */
public interface MessageMarshaler {
    String CONTENT_TYPE_UNKNOWN = "unknown";

    String CONTENT_TYPE_BYTES = "application/octet-stream";

    String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

    String CONTENT_TYPE_SERIALIZED_OBJECT = "application/x-java-serialized-object";

    String CONTENT_TYPE_MAP = "application/map";

    String CONTENT_TYPE_MESSAGE = "application/message";

    String CONTENT_TYPE_JSON = "application/json";

    String CONTENT_TYPE_XML = "application/xml";

    /**
     * Marshal a specified object to bytes, and transform to a {@link MarshalledMessage}.
     * 
     * @param source the specified object to marshal.
     * @return serialized byte[].
     * @throws IOException
     */
    MarshalledMessage marshal(Object source) throws IOException;

    /**
     * Unmarshal a byte[] to build the origin object.
     * 
     * @param wrapper
     * @return the origin object.
     * @throws IOException
     */
    Object unmarshal(MarshalledMessage wrapper) throws IOException;

    /**
     * The transformed object of untyped bytes. Including byte[] presentation and its type.
     */
    public static class MarshalledMessage {
        byte[] body;

        String type;

        public MarshalledMessage() {
            super();
        }

        public MarshalledMessage(byte[] body, String type) {
            super();
            this.body = body;
            this.type = type;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

    }
}
