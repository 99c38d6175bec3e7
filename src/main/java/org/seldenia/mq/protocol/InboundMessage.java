package org.seldenia.mq.protocol;

import java.nio.charset.Charset;

import org.seldenia.mq.util.StringUtils;

/**
 * A consumed message as handed to a listener.
 */
public class InboundMessage {

    private final String messageId;
    private final String content;
    private String container;

    public InboundMessage(String messageId, String content) {
        this.messageId = messageId;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The content as UTF-8 bytes.
     */
    public byte[] getContent() {
        return null == content ? null : content.getBytes(Charset.forName(StringUtils.DEFAULT_ENCODING));
    }

    /**
     * "exchange://bindingKey" of the container that received it.
     */
    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }
}
