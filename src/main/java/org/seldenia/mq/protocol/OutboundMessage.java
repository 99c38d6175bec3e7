package org.seldenia.mq.protocol;

/**
 * What an application sends; an empty id is replaced by a generated one.
 */
public class OutboundMessage {

    private final String messageId;
    private final String body;
    private String remark;

    public OutboundMessage(String messageId, String body) {
        this.messageId = messageId;
        this.body = body;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getBody() {
        return body;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
