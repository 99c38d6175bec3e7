/*
 * Parses a destination name of the form exchange:routingKey into its exchange and routing key,
 * rejecting names where either part is empty.
 */
package org.seldenia.mq;

import org.seldenia.mq.util.Assertion;

/**
 * rabbitMQ目标XDestination，
 * rabbitMQ目标的名称格式：exchangeName:routingKey
 * 
 * 
 *
 */
public class RabbitXDestination extends XDestination {

	/**
	 * 交换器名称
	 */
	private String exchangeName;
	/**
	 * 路由键
	 */
	private String routingKey;
	
	public RabbitXDestination(){}
	
	public RabbitXDestination(String physicalName){
		super(physicalName);
	}

	@Override
	public void setPhysicalName(String physicalName) {
		Assertion.notEmpty(physicalName, "Destination name can not be empty.");
		int colonPos=physicalName.indexOf(":");
		if(colonPos>=0 && colonPos<physicalName.length()){
			String exnm=physicalName.substring(0,colonPos);
			String rtk=physicalName.substring(colonPos+1);
			Assertion.notEmpty(exnm, "Exchange should not be empty.");
			Assertion.notEmpty(rtk, "RoutingKey should not be empty.");
			super.setPhysicalName(physicalName);
			this.exchangeName=exnm;
			this.routingKey=rtk;
		}else{
			throw new IllegalArgumentException("Invalid physicalName["+physicalName+"] for RabbitXDestination");
		}
	}

	public String getExchangeName() {
		return exchangeName;
	}

	public String getRoutingKey() {
		return routingKey;
	}
	
}
