/*
 * Concrete MessageConsumeException with only the implicit no-argument constructor, so no message
 * or cause is ever set.
 */
package org.seldenia.mq.exception;

public class AfterConsumeException extends MessageConsumeException {

    private static final long serialVersionUID = -5570511789693769348L;

}
