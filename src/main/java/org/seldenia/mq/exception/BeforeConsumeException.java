/*
 * Concrete MessageConsumeException with only the implicit no-argument constructor, so no message
 * or cause is ever set.
 */
package org.seldenia.mq.exception;

public class BeforeConsumeException extends MessageConsumeException {

    private static final long serialVersionUID = -8122047408943139448L;

}
