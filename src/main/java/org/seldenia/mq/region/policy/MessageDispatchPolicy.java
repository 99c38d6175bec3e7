package org.seldenia.mq.region.policy;

/**
 * Mutable bean of settings for publishing messages: an optimized-dispatch flag, the publish
 * virtual host (default "/") and a flag for publisher confirms.
 */
public class MessageDispatchPolicy {

	/**
	 * Has no initializer, so it is false until set.
	 */
	private boolean optimizedDispatch;
    private String publishVirtualHost = "/";
    
	/** 是否开启生产者消息确认 */
	private boolean publishConfirmEnabled = false;
	
	public boolean isOptimizedDispatch() {
		return optimizedDispatch;
	}

	public void setOptimizedDispatch(boolean optimizedDispatch) {
		this.optimizedDispatch = optimizedDispatch;
	}

    public String getPublishVirtualHost() {
        return publishVirtualHost;
    }

    public void setPublishVirtualHost(String publishVirtualHost) {
        this.publishVirtualHost = publishVirtualHost;
    }

	public boolean isPublishConfirmEnabled() {
		return publishConfirmEnabled;
	}

	public void setPublishConfirmEnabled(boolean publishConfirmEnabled) {
		this.publishConfirmEnabled = publishConfirmEnabled;
	}
}
