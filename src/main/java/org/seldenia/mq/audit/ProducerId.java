package org.seldenia.mq.audit;

/**
 * Identity of a message producer.
 */
public class ProducerId {

	private final String id;

	public ProducerId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
