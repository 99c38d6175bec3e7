package org.seldenia.mq;

/**
 * A destination configured on CmqService by its physical name; subclasses validate the name in
 * setPhysicalName.
 */
public abstract class XDestination {

	private String physicalName;

	public XDestination() {
	}

	public XDestination(String physicalName) {
		setPhysicalName(physicalName);
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}
}
