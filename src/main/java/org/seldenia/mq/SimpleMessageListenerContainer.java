/*
 * Runs a pool of consumer threads that each take a channel from a shared connection helper,
 * declare a durable exchange and queue, bind them and receive messages with manual
 * acknowledgement. doStart validates settings, creates the consumer map and connection helper,
 * starts concurrentConsumer consumer threads and a reconnector thread, and registers JMX views
 * when useJmx is on. A consumer thread that ends while the container runs raises pendingNotifiers
 * and wakes the reconnector on reconnectMutex. The reconnector then waits with exponential
 * back-off and starts replacements until the pool is back to concurrentConsumer threads. Each
 * delivery goes to the listener, inline or on a per-thread worker pool, and is acked only after
 * the listener returns; failures are rolled back on a transacted channel or handed to the retry
 * template.
 */
package org.seldenia.mq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import org.seldenia.mq.amqp.ConnectionFactoryUtils;
import org.seldenia.mq.jmx.CmqListenerView;
import org.seldenia.mq.jmx.ConnectionView;
import org.seldenia.mq.jmx.MBeanAssembler;
import org.seldenia.mq.jmx.ManagementContext;
import org.seldenia.mq.management.ConsumerStatsImpl;
import org.seldenia.mq.retry.MessageRetryPolicy;
import org.seldenia.mq.retry.RabbitRetryTemplate;
import org.seldenia.mq.util.Assertion;
import org.seldenia.mq.util.AmqpUtils;
import org.seldenia.mq.util.JmxMetaUtils;
import org.seldenia.mq.util.StringUtils;
import org.seldenia.mq.util.ThreadPoolUtils;
import org.seldenia.mq.util.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息监听容器.
 */
public class SimpleMessageListenerContainer extends ServiceSupport {
	private static final Logger LOG = LoggerFactory.getLogger(SimpleMessageListenerContainer.class);
	public static final long INITIAL_RECONNECT_DELAY = 100;
	/**
	 * Default for pollMessageTimeout, passed to QueueingConsumer.nextDelivery as milliseconds; a
	 * poll that times out returns null so the consume loop can re-check its stop flags.
	 */
	public static final int DEFAULT_POLL_MESSAGE_TIMEOUT = 100;
	// Track whether we are shutdown.
	protected volatile boolean shutdown;

	/**
	 * Connection settings are copied into the connection factory only when getConnectionFactory
	 * first builds it; changing them afterwards does not affect that factory.
	 */
	protected String host = "localhost";
	protected int port = AmqpUtils.DEFAULT_PORT;
	protected String username = "guest";
	protected String password = "guest";
	private String virtualHost = "/";

	/**
	 * Passed to the connection factory when it is first built and shut down gracefully in destory.
	 */
	private ExecutorService consumerWorkService;
	private ConnectionFactory connectionFactory;
	private boolean transactional;
	private boolean confirmEnabled;
	private long pollMessageTimeout = DEFAULT_POLL_MESSAGE_TIMEOUT;
	/**
	 * Owns connections and channels; initialize starts it, destory stops it, and consumer threads
	 * take and remove channels through it.
	 */
	private ConnectionFactoryUtils connectionFactoryUtils = new ConnectionFactoryUtils();

	protected String exchangeName;
	protected String exchangeType = "direct";

	protected String consumerQueueName;
	protected String consumerBindingKey;

	/**
	 * When on, each new channel is limited to prefetchCount unacknowledged deliveries, so with the
	 * default 1000 and three consumer threads up to 3000 messages can be in flight.
	 */
	private boolean qosEnabled = true;
	private int prefetchCount = 1000;
	private boolean flowControlEnabled;
	
	/**
	 * Listeners attached by initializeChannel, keyed by channel so onDestroyChannel can drop them;
	 * destory clears both maps.
	 */
	private Map<Channel, FlowListener> flowListenersInChannel = new HashMap<Channel, FlowListener>();
	private Map<Channel, ShutdownListener> shutdownListenersInChannel = new HashMap<Channel, ShutdownListener>();

	/**
	 * Live consumer threads keyed by thread name. Each thread removes itself in destroy0, so the
	 * map's size is what startReceiver compares with concurrentConsumer to decide how many
	 * replacements to create. Created in initialize, set to null in destory.
	 */
	private Map<String, AsyncMessageProcessingConsumer> receiveConsumers;
	private int concurrentConsumer = 1;
	/**
	 * Static, so every consumer thread created in the JVM gets a new number for its name, which is
	 * also its key in receiveConsumers.
	 */
	private static AtomicInteger consumerThreadNum = new AtomicInteger(1);
	private Thread reconnectTask;
	/**
	 * Back-off settings for doDelay and restart: the wait grows by backOffMultiplier per attempt,
	 * is capped at maxReconnectDelay (30000 ms by default), and maxReconnectAttempts bounds the
	 * attempts of one restart call.
	 */
	private long maxReconnectDelay = 1000 * 30;
	private double backOffMultiplier = 2.0;
	private int maxReconnectAttempts = Integer.MAX_VALUE;
	/**
	 * Current back-off wait, starting at INITIAL_RECONNECT_DELAY; doDelay updates it in place, so
	 * the next call starts from the grown value.
	 */
	private long reconnectDelay = INITIAL_RECONNECT_DELAY;
	/**
	 * Monitor for the reconnector's wait, the back-off wait in doDelay and the notifications sent
	 * by exiting consumer threads.
	 */
	protected Object reconnectMutex = new Object();
	/**
	 * Number of consumer threads that exited while running and are not yet replaced; raised in the
	 * consumer's run, reduced by startReceiver after replacements start, reset to 0 in destory.
	 */
	private AtomicInteger pendingNotifiers = new AtomicInteger();

	private MessageListener listener;

	/**
	 * Worker threads per consumer for processing deliveries; 0 or less processes each delivery on
	 * the consumer thread itself.
	 */
	private int pollMessagesThreads;
	private RejectedExecutionHandler rejectedMessageHandler;
	/**
	 * Configures each consumer's RabbitRetryTemplate when init creates it.
	 */
	private MessageRetryPolicy messageRetryPolicy = new MessageRetryPolicy();

	private String name;

	/**
	 * True until the first startReceiver after a start; that call does not reduce pendingNotifiers
	 * because its threads replace no exited ones.
	 */
	private boolean firstStart = true;

	/**
	 * On by default: selects the stats consumer, updates per-delivery counters and registers
	 * MBeans.
	 */
	private boolean useJmx = true;
	private ManagementContext managementContext;
	private ConsumerStatsImpl consumerStats;

	/**
	 * useJmx is true by default, so the stats object is built here; its URL string is built once
	 * from the exchange name and binding key the object holds at construction.
	 */
	public SimpleMessageListenerContainer() {
		if (isUseJmx()) {
			String containerUrl = new URL(getExchangeName(), getConsumerBindingKey(), 0).addParameter("bindingKey", getConsumerBindingKey()).toString();
			consumerStats = new ConsumerStatsImpl(containerUrl);
		}
	}

	/**
	 * Called at each doStart. Exchange and queue names must be non-empty and concurrentConsumer at
	 * least 1; a missing binding key only logs a warning that messages may be lost for direct or
	 * topic exchanges.
	 */
	public void afterPropertiesSet() {
		Assertion.notEmpty(getExchangeName(), "Message Exchange must not be null, [amq.default] is not allowed.");
		Assertion.notEmpty(getConsumerQueueName(), "Message Destination must not be null.");
		if (!StringUtils.hasLength(getConsumerBindingKey())) {
			LOG.warn("In [{}] you may lose messages", new Object[] { "topic, direct" });
		}
		if (concurrentConsumer <= 0) {
			throw new IllegalArgumentException("At least one consume receives messages!");
		}
	}

	/**
	 * Creates a fresh consumer map for this start and starts the connection helper, rebuilding the
	 * helper if it was set to null.
	 */
	public void initialize() throws Exception {
		receiveConsumers = new ConcurrentHashMap<String, AsyncMessageProcessingConsumer>();
		if (null == connectionFactoryUtils) {
			connectionFactoryUtils = new ConnectionFactoryUtils();
		}
		connectionFactoryUtils.start();
	}

	/**
	 * Stops in dependency order; the ServiceStopper collects errors from its stop calls and the
	 * first is rethrown at the end, so later steps still run.
	 */
	public void destory() throws Exception {
		// Set first so consumer loops and the reconnector see it and exit, and so exiting consumer
		// threads do not ask the reconnector for replacements.
		shutdown = true;

		ServiceStopper stopper = new ServiceStopper();
		// 1.	stop management context
		if (isUseJmx() && null != managementContext) {
			stopper.stop(managementContext);
			managementContext = null;
		}

		// 2.	stop reconnector task
		if (null != reconnectTask) {
			try {
				// Interrupt wakes the reconnector from its wait or back-off; join waits until it
				// has returned, so it cannot start new consumers while they are being stopped
				// below.
				reconnectTask.interrupt();
				reconnectTask.join();
			} catch (InterruptedException e) {
				LOG.warn("Err whiling wait reconnector to exit, " + e);
			} finally {
				reconnectTask = null;
			}
		}

		// 3.	stop consumer task
		LOG.info("Thread are {} consumers to wait to be dead.", new Object[] { receiveConsumers.size() });

		// Iterates a copy because each consumer thread removes its own entry in destroy0 while
		// this loop joins it.
		Set<Map.Entry<String, AsyncMessageProcessingConsumer>> set = new HashSet<Map.Entry<String, AsyncMessageProcessingConsumer>>(
				receiveConsumers.entrySet());
		Iterator<Map.Entry<String, AsyncMessageProcessingConsumer>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, AsyncMessageProcessingConsumer> entry = it.next();
			LOG.info("Interrupt {} and wait it to be killed.", new Object[] { entry.getKey() });
			Thread consumerThread = entry.getValue();
			if (consumerThread.isAlive()) {
				try {
					// Interrupt ends a blocking nextDelivery with InterruptedException; with a
					// poll timeout the loop would also end on the shutdown flag within one
					// timeout.
					consumerThread.interrupt();
					consumerThread.join();
				} catch (InterruptedException ignore) {}
			}
		}
		// All threads have been joined here; the next doStart creates a new map in initialize.
		receiveConsumers.clear();
		receiveConsumers = null;
		// Resetting the counter and firstStart makes the next doStart behave like the first one.
		pendingNotifiers.set(0);
		// the next doStart is a first start again
		firstStart = true;

		// Channels and connections are closed only after every consumer thread has joined and
		// released its channel in destroy0.
		stopper.stop(this.connectionFactoryUtils);

		ThreadPoolUtils.shutdownGraceful(consumerWorkService);
		
		flowListenersInChannel.clear();
		shutdownListenersInChannel.clear();
		
		stopper.throwFirstException();
	}

	/**
	 * The flag is not read; this delegates to the inherited start().
	 */
	public void start(boolean force) throws Exception {
		this.start();
	}

	@Override
	public void doStart() throws Exception {
		// Clears the shutdown flag from an earlier stop. Consumers start before the reconnector;
		// an exit before the reconnector runs still raises pendingNotifiers, which the reconnector
		// checks before waiting.
		shutdown = false;
		afterPropertiesSet();
		initialize();

		startReceiver();
		startReconnector();

		if (isUseJmx()) {
			startManagementContext();
		}

		LOG.info("{} is started successfully.", new Object[] { getName() });
	}

	@Override
	public void doStop() throws Exception {
		destory();
	}

	/**
	 * Registers a listener view named by exchange, binding key, queue and container name, and a
	 * view of the connection helper. A registration failure is logged, not thrown, so the
	 * container stays started without them.
	 */
	private void startManagementContext() throws Exception {
		getManagementContext().start();

		ObjectName objectName = null;
		// Add Consumer into Management.
		try {
			objectName = JmxMetaUtils.constructObjectName(null, new String[] { "Type", "Container", "QueueName", "Name" }, new String[] { "Consumer",
					JmxMetaUtils.encodeObjectNamePart(getExchangeName() + "://" + getConsumerBindingKey()), getConsumerQueueName(), getName() });
			MBeanAssembler.registerMBean(getManagementContext(), new CmqListenerView(this, getName()), objectName);
			// Add ConnectionFactory into Management. 
			objectName = JmxMetaUtils.constructObjectName(null, new String[] { "Consumer", "Type" }, new String[] { getName(), "Connection" });
			MBeanAssembler.registerMBean(getManagementContext(), new ConnectionView(this.connectionFactoryUtils), objectName);
		} catch (Exception e) {
			LOG.warn("Failed to register {}, cause: {}", new Object[] { objectName, e });
		}
	}

	/**
	 * Starts the single reconnector thread if none exists and returns only after that thread is
	 * running.
	 */
	private void startReconnector() throws InterruptedException {
		final CountDownLatch startLatch = new CountDownLatch(1);
		if (null == reconnectTask) {
			reconnectTask = new Thread(new Runnable() {
				@Override
				public void run() {
					// Counted down before the loop, so startReconnector's await returns as soon as
					// the thread runs.
					startLatch.countDown();
					while (!shutdown && !Thread.interrupted()) {
						synchronized (reconnectMutex) {
							try {
								// Waits only when no exit is pending; an exit signalled before
								// this thread got here is still seen through the counter rather
								// than through a notifyAll it missed.
								if (pendingNotifiers.get() <= 0) {
									if (LOG.isDebugEnabled()) {
										LOG.debug("ReconnectTask is waiting to be notified.");
									}
									reconnectMutex.wait();
								}
							} catch (InterruptedException e) {
								Thread.interrupted();
								return;
							}

							if (!shutdown) {
								// Runs while holding reconnectMutex; doDelay's wait releases it,
								// but a consumer thread exiting during startReceiver blocks on the
								// mutex until restart returns.
								restart();
							} else {
								if (LOG.isDebugEnabled()) {
									LOG.debug(getName() + " is shutdown, ReconnectTask exit");
								}
								return;
							}

						}
					}
					LOG.info("{}, exit normally.", new Object[] { getName() + " - Reconnector Task" });
				}

			}, getName() + " - Reconnector Task");
			reconnectTask.setDaemon(true);
			reconnectTask.setPriority(Thread.NORM_PRIORITY);
			reconnectTask.start();
			startLatch.await();
			LOG.info("{} is started.", new Object[] { reconnectTask.getName() });
		}
	}

	/**
	 * Waits reconnectDelay ms, then grows it: with the defaults 100, 200, 400 and so on up to
	 * 25600, after which 51200 is capped to 30000. A delay of 0 or less skips both the wait and
	 * the growth.
	 */
	private void doDelay() throws InterruptedException {
		if (0 < reconnectDelay) {
			synchronized (reconnectMutex) {
				LOG.info("Waiting " + reconnectDelay + " ms before attempting connection");
				try {
					// wait releases the monitor while sleeping, so exiting consumers can still
					// notify; a notifyAll cuts the wait short.
					reconnectMutex.wait(reconnectDelay);
				} catch (InterruptedException e) {
					throw e;
				}
			}
			reconnectDelay = (long) (reconnectDelay * backOffMultiplier);
			if (reconnectDelay > maxReconnectDelay) {
				reconnectDelay = maxReconnectDelay;
			}
		}
	}

	/**
	 * Retries startReceiver, waiting before each attempt, until one returns without throwing, the
	 * container shuts down, the thread is interrupted or maxReconnectAttempts is reached. With
	 * maxReconnectAttempts 3, attempts run at retryCount 0, 1 and 2; the fourth pass waits once
	 * more and gives up.
	 */
	protected void restart() {
		for (int retryCount = 0; !shutdown; retryCount++) {
			try {
				doDelay();
			} catch (InterruptedException e) {
				LOG.warn("ReconnectThread is interrupted whiling reconnecting", e);
				break;
			}

			if (retryCount >= maxReconnectAttempts) {
				LOG.info("Reconnect {} times but not establish connection, please check server status.", retryCount);
				break;
			}

			LOG.info("{}, attempting automatically to reconnect to {}", new Object[] {
					Integer.valueOf(retryCount + 1), getHost() + ":" + getPort()
			});

			try {
				// startReceiver waits only until each new thread has tried to open its channel, so
				// a failed channel setup does not make it throw; that thread exits and notifies
				// the reconnector again.
				startReceiver();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				continue;
			}
			break;
		}
	}

	/**
	 * Tops the pool up to concurrentConsumer threads. Example: concurrentConsumer 3 and one thread
	 * has exited, so the map holds 2 and pendingNotifiers is 1; one thread is created and
	 * pendingNotifiers drops to 0.
	 */
	private void startReceiver() throws Exception {
		int currentConsumerSize = receiveConsumers.size();

		LOG.info("There are {} available at {}, we should create {} chanenls.", new Object[] {
				Integer.valueOf(currentConsumerSize), new Date(System.currentTimeMillis()), Integer.valueOf(concurrentConsumer - currentConsumerSize)
		});

		for (int i = 0; i < concurrentConsumer - currentConsumerSize; i++) {
			createAndStartAsyncConsumer();
		}

		if (this.firstStart) {
			firstStart = false;
		} else {
			pendingNotifiers.getAndAdd(-(concurrentConsumer - currentConsumerSize));
		}
	}

	/**
	 * Runs once for each channel the connection helper creates, before any consumer is registered
	 * on it.
	 */
	private void initializeChannel(Channel channel) throws IOException {
		if (this.qosEnabled) {
			channel.basicQos(this.prefetchCount);
		}
		
		if (isFlowControlEnabled()) {
			channel.flow(true);
			FlowListener flowListener = new FlowListener() {
				@Override
				public void handleFlow(boolean active) throws IOException {
					LOG.warn("Flow contorl is {} on channel: {}", new Object[] { (active ? "active" : "unactive"), channel });
				}
			};
			channel.addFlowListener(flowListener);
			flowListenersInChannel.put(channel, flowListener);
		}

		ShutdownListener	shutdownListener = new ShutdownListener() {
			@Override
			public void shutdownCompleted(ShutdownSignalException cause) {
				Object reason = cause.getReason();
				// In the RabbitMQ client a hard error is connection-level, so the reference is the
				// Connection; otherwise it is the Channel. The listener only logs.
				if (cause.isHardError()) {
					Connection conn = (Connection) cause.getReference();
					LOG.error("Received ShutdownSignal of Connection: {}, due to: {}", new Object[] { conn, reason });
				} else {
					Channel ch = (Channel) cause.getReference();
					LOG.error("Received ShutdownSignal of Channel: {}, due to: {}", new Object[] { ch, reason });
				}
			}
		};
		channel.addShutdownListener(shutdownListener);
		shutdownListenersInChannel.put(channel, shutdownListener);
		
		// When transactional is set, confirmEnabled is not applied; the two modes are not combined
		// on one channel.
		if (isChannelLocallyTransacted()) {
			channel.txSelect();
		} else if (isChannelLocallyConfirmed()) {
			channel.confirmSelect();
		}

		preCreateResources(channel);
	}

	/**
	 * Declaring on every new channel makes a reconnect recreate an exchange, queue or binding the
	 * broker lost; a declare with arguments that differ from an existing entity fails.
	 */
	private void preCreateResources(Channel channel) throws IOException {
		// making sure the exchange is there.
		channel.exchangeDeclare(getExchangeName(), getExchangeType(), true);

		// Durable, non-exclusive, not auto-deleted, no extra arguments.
		channel.queueDeclare(getConsumerQueueName(), true, false, false, null);
		channel.queueBind(getConsumerQueueName(), getExchangeName(), getConsumerBindingKey());
	}

	/**
	 * With JMX on, a StasticsConsumer built from this container is registered in place of a plain
	 * QueueingConsumer on the channel.
	 */
	private QueueingConsumer setupConsumer(Channel channel) throws IOException {
		QueueingConsumer asyncConsumer = null;
		if (isUseJmx()) {
			asyncConsumer = new StasticsConsumer(this);
		} else {
			asyncConsumer = new QueueingConsumer(channel);
		}
		// autoAck is false, so each delivery stays unacknowledged until process acks it, and
		// unacked messages return to the queue when the channel closes.
		channel.basicConsume(getConsumerQueueName(), false, asyncConsumer);
		return asyncConsumer;
	}

	/**
	 * The thread is put in receiveConsumers before it starts so the map count already includes it;
	 * when shutdown is set it is registered but not started.
	 */
	protected void createAndStartAsyncConsumer() throws Exception {
		CountDownLatch startLatch = new CountDownLatch(1);
		AsyncMessageProcessingConsumer receiveThread = new AsyncMessageProcessingConsumer(getConsumerQueueName() + " - Consumer Thread - " + consumerThreadNum.getAndIncrement(),
				getPollMessageTimeout(), startLatch);
		receiveConsumers.put(receiveThread.getName(), receiveThread);
		if (!shutdown) {
			receiveThread.start();
			// Blocks until the thread's init has tried to get its channel and consumer, so threads
			// set up their channels one at a time.
			startLatch.await();
			LOG.info("{} is started, waiting any messages to arrive.", new Object[] { receiveThread.getName() });
		}
	}

	/**
	 * The listener initializes each newly created channel and drops a destroyed channel's listener
	 * map entries.
	 */
	public Channel getChannel() throws IOException {
		return this.connectionFactoryUtils.getResourceHolder(getConnectionFactory(), new ResourceCreationListener() {
			@Override
			public void onCreateConnection(Connection connection) throws IOException {}

			@Override
			public void onCreateChannel(Channel channel) throws IOException {
				initializeChannel(channel);
			}

			@Override
			public void onDestroyConnection(Connection connection) {}

			@Override
			public void onDestroyChannel(Channel channel) {
				flowListenersInChannel.remove(channel);
				shutdownListenersInChannel.remove(channel);
			}
		}).getChannel();
	}

	/**
	 * Built once with the current connection settings and the work service; later calls return the
	 * same factory.
	 */
	protected ConnectionFactory getConnectionFactory() {
		if (null == connectionFactory) {
			connectionFactory = new org.seldenia.mq.rabbit.ConnectionFactory(consumerWorkService);
			connectionFactory.setHost(this.host);
			connectionFactory.setPort(this.port);
			connectionFactory.setUsername(this.username);
			connectionFactory.setPassword(this.password);
			connectionFactory.setVirtualHost(this.virtualHost);
		}
		return this.connectionFactory;
	}

	protected boolean isChannelLocallyTransacted() {
		return this.transactional;
	}

	protected boolean isChannelLocallyConfirmed() {
		return this.confirmEnabled;
	}
	
	public ConnectionFactoryUtils getConnectionFactoryUtils() {
		return this.connectionFactoryUtils;
	}

	/**
	 * Extension points: beforeConsumed and afterConsumed wrap the listener call in doConsume, and
	 * onConsume runs in process after it, before the ack.
	 */
	protected void beforeConsumed(byte[] packet, AMQP.BasicProperties props) {}

	protected void afterConsumed(byte[] packet, AMQP.BasicProperties props) {}

	protected void onConsume(byte[] packet, AMQP.BasicProperties props) {

	}

	/**
	 * Only called when a listener is set. If the listener throws, afterConsumed is skipped and the
	 * exception reaches process's handler, so the message is not acked.
	 */
	protected void doConsume(byte[] packet, AMQP.BasicProperties props) throws Exception {
		beforeConsumed(packet, props);
		listener.onMessage(packet);
		afterConsumed(packet, props);
	}

	/**
	 * One consumer thread per channel: run calls init, consumes until shutdown, cancellation, a
	 * broker shutdown or an interrupt, then releases resources and, unless the container is
	 * stopping, asks the reconnector for a replacement.
	 */
	public class AsyncMessageProcessingConsumer extends Thread {
		Channel channel;
		QueueingConsumer consumer;
		long timeout;
		CountDownLatch startLatch;
		ThreadPoolExecutor consumeMessageExecutor;
		/**
		 * Set by ack-time failures, on a worker or the consumer thread, so the consume loop stops
		 * at its next check.
		 */
		volatile boolean processShutdown;
		RabbitRetryTemplate retryTemplate;

		public AsyncMessageProcessingConsumer(String name, long timeout, CountDownLatch startLatch) {
			this.timeout = timeout;
			this.startLatch = startLatch;
			this.setName(name);
			this.setPriority(Thread.NORM_PRIORITY);
			this.setDaemon(true);
		}

		/**
		 * startLatch is released in finally, so the starting thread is not left waiting when
		 * getting the channel or consumer fails; that exception then ends run.
		 */
		private void init() throws IOException {
			try {
				channel = getChannel();
				consumer = setupConsumer(channel);
			} finally {
				startLatch.countDown();
			}
			
			// Each consumer gets its own fixed pool of pollMessagesThreads workers with an
			// unbounded queue.
			if (0 < pollMessagesThreads) {
				consumeMessageExecutor = newLinkedQExecutor(this.getName() + " - PollMessageExecutor", pollMessagesThreads, pollMessagesThreads);
			}
			try {
				// destroy0 clears the template, so each run creates and configures a new one from
				// the retry policy. A start failure is only logged, and consumption goes on.
				if (null == retryTemplate) {
					retryTemplate = new RabbitRetryTemplate(channel);
					getRequiredMessageRetryPolicy().configure(retryTemplate);
				}
				retryTemplate.setChannel(channel);
				retryTemplate.start();
			} catch (Exception e) {
				LOG.error("Fail to start RetryTemplate, due to: " + e, e);
			}
		}

		/**
		 * Releases the retry template, then the worker pool, then the channel, and removes the map
		 * entry last, so the count startReceiver reads drops only after the channel is released.
		 */
		private void destroy0() {
			try {
				if (null != retryTemplate) {
					retryTemplate.stop();
				}
			} catch (Exception e) {
				LOG.error("Fail to stop RetryTemplate, due to: " + e, e);
			} finally {
				retryTemplate = null;
			}
			
			// Tasks already queued in the worker pool still ack on the channel, so the pool is
			// drained before the channel is removed.
			if (null != consumeMessageExecutor) {
				ThreadPoolUtils.shutdownGraceful(consumeMessageExecutor, Integer.MAX_VALUE);
				consumeMessageExecutor = null;
			}

			try {
				connectionFactoryUtils.removeChannel(channel);
			} catch (Exception e) {
				LOG.warn("Fail to destory {}, due to: {}", new Object[] { channel, e });
			}
			receiveConsumers.remove(getName());
		}

		/**
		 * Both handlers stop the consume loop through processShutdown; cancellation also requeues
		 * unacked messages first.
		 */
		private void onShutdown(ShutdownSignalException e) {
			processShutdown = true;
		}

		private void onConsumerCancelled(ConsumerCancelledException e) {
			LOG.info("Ask the broker to resend unacknowledged messages synchronously.");
			try {
				// basicRecover(true) asks the broker to redeliver this channel's unacknowledged
				// messages with requeue.
				channel.basicRecover(true);
			} catch (IOException cause) {
				LOG.error("Fail to recover messages, reason: " + cause, cause);
			}
			processShutdown = true;
		}

		/**
		 * Loops until the container or this thread is stopped. A broker shutdown, a consumer
		 * cancel or an interrupt breaks the loop and returns to run, whose finally releases
		 * resources and requests a replacement.
		 */
		private void consume(Channel channel, QueueingConsumer queueingConsumer, long timeout) {
			try {
				while (!shutdown && !processShutdown) {
					try {
						QueueingConsumer.Delivery delivery;
						// With a positive timeout a null result means nothing arrived in time and
						// the loop re-checks the flags; with 0 or less it blocks until a delivery
						// or an exception.
						if (0 < timeout) {
							delivery = queueingConsumer.nextDelivery(timeout);
							if (null == delivery) {
								continue;
							}
						} else {
							delivery = queueingConsumer.nextDelivery();
						}
						
						if (isUseJmx()) {
							// One decrement per delivery taken off the local queue, whether it
							// runs inline or is queued to a worker.
							getConsumerStats().getPendingMessages().decrement();
						}
						
						// With workers the consumer thread returns to polling at once, and acks
						// are sent from worker threads in whatever order they finish.
						if (0 < pollMessagesThreads) {
							consumeMessageExecutor.execute(new Runnable() {
								@Override
								public void run() {
									process(delivery);
								}
							});
						} else {
							process(delivery);
						}
					} catch (ShutdownSignalException e) {
						LOG.error("Connection[" + e.getReference() + "] to broker has been shutdown, due to " + e, e);
						break;
					} catch (ConsumerCancelledException e) {
						LOG.error("Consumer is called, due to: " + e, e);
						LOG.info("Ask the broker to resend unacknowledged messages synchronously.");
						try {
							// Unacked messages are requeued before the loop ends, as in
							// onConsumerCancelled.
							channel.basicRecover(true);
						} catch (IOException e1) {
							LOG.error("Fail to recover messages, reason: " + e1, e1);
						}
						break;
					} catch (InterruptedException e) {
						Thread.interrupted();
						LOG.error("Listener thread: " + Thread.currentThread() + " is interrupted, due to" + e);
						break;
					}
				}
			} finally {
				LOG.info("{} exits normally", new Object[] { getName() });
			}
		}

		/**
		 * Acks a delivery only after the listener (or debug logging when none is set), the stats
		 * update and onConsume succeed. A failure before the ack rolls back the channel
		 * transaction or hands the message to the retry template, and the delivery is not acked
		 * here.
		 */
		private void process(QueueingConsumer.Delivery delivery) {
			long deliveryTag = delivery.getEnvelope().getDeliveryTag();
			byte[] packet = delivery.getBody();
			AMQP.BasicProperties props = delivery.getProperties();
			// Key for the retry template; may be null, in which case the failure path generates
			// one.
			String messageId = props.getMessageId();
			try {
				// >> Process Message
				if (null != listener) {
					doConsume(packet, props);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Receive {} from {} on {}", new Object[] {
								packet,
								getExchangeType() + "://" + getExchangeName() + "?dest=" + getConsumerQueueName() + "&binding=" + getConsumerBindingKey(),
								channel
						});
					}
				}
				// << Stats message
				if (isUseJmx()) {
					getConsumerStats().onStats();
				}
				
				onConsume(packet, props);
				
				// The message is acknowledged, and on a transacted channel the ack committed, only
				// after the listener and onConsume return. Since the consumer uses manual ack, an
				// exception before this point leaves the message unacknowledged.
				try {
					// multiple is false, so only this delivery tag is acknowledged, not earlier
					// ones on the channel.
					channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
					if (isChannelLocallyTransacted()) {
						channel.txCommit();
					}
					if (null != retryTemplate) {
						retryTemplate.succeeded(messageId);
					}
				} catch (Exception e) {
					// A closed channel or a cancelled consumer at ack time stops this consumer
					// instead of counting as a processing failure, so no retry is started for it.
					if (e instanceof ShutdownSignalException) {
						onShutdown((ShutdownSignalException) e);
					} else if (e instanceof ConsumerCancelledException) {
						onConsumerCancelled((ConsumerCancelledException) e);
					} else {
						throw e;
					}
				}
			} catch (Exception e) {
				LOG.error("Error raised while processing data: " + packet + ", " + e, e);
				// >> Process Message Retry.
				if (isChannelLocallyTransacted()) {
					try {
						// Rolling back undoes an ack already sent in this transaction, for example
						// when txCommit failed, so the delivery stays unacknowledged.
						channel.txRollback();
					} catch (IOException ignore) {
						LOG.error("Fail to rollback {}, ignore the error:{} and reply message ", new Object[] {
								Long.valueOf(delivery.getEnvelope().getDeliveryTag()), ignore
						});
					}
				} else {
					if (!StringUtils.hasLength(messageId)) {
						// A message without an id gets a random UUID, upper-cased with its dashes
						// removed (32 hex characters), so the retry template still has a key.
						messageId = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
					}
					// Without a transaction the failure goes to the retry template with the id and
					// the delivery tag.
					retryTemplate.retry(messageId, deliveryTag);
				}
				LOG.info("Ask the broker to resend unacknowledged messages synchronously.");
			}
		}

		/**
		 * run's finally always releases resources. The reconnector is notified only while the
		 * container runs, and the counter is raised under the mutex so the reconnector's
		 * check-then-wait cannot miss it.
		 */
		@Override
		public void run() {
			try {
				init();
				consume(channel, consumer, timeout);
			} catch (Exception e) {
				LOG.error("Unexpected err raised whiling do consuming, err: " + e, e);
			} finally {
				destroy0();
				if (!shutdown) {
					synchronized (reconnectMutex) {
						LOG.info("{} will exit and notify ReconnectThread to do reconnect.", new Object[] { getName() });
						pendingNotifiers.incrementAndGet();
						reconnectMutex.notifyAll();
					}
				}
			}
		}

		public RabbitRetryTemplate getRetryTemplate() {
			return retryTemplate;
		}

		@Override
		public String toString() {
			return this.getName() + " [channel=" + channel + ", consumer=" + consumer + ", timeout=" + timeout;
		}

		/**
		 * Combines the outer container with the channel, worker pool, consumer and retry template;
		 * these change as init and destroy0 run, so one thread's hash changes over its life, and
		 * the thread name is not part of it.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (channel == null ? 0 : channel.hashCode());
			result = prime * result + (consumeMessageExecutor == null ? 0 : consumeMessageExecutor.hashCode());
			result = prime * result + (consumer == null ? 0 : consumer.hashCode());
			result = prime * result + (retryTemplate == null ? 0 : retryTemplate.hashCode());
			return result;
		}

		/**
		 * Equal when both belong to the same container and hold equal channel, worker pool,
		 * consumer and retry template, compared null-safely.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (this.getClass() != obj.getClass())
				return false;
			AsyncMessageProcessingConsumer other = (AsyncMessageProcessingConsumer) obj;
			if (!this.getOuterType().equals(other.getOuterType()))
				return false;
			if (channel == null) {
				if (other.channel != null)
					return false;
			} else if (!channel.equals(other.channel))
				return false;
			if (consumeMessageExecutor == null) {
				if (other.consumeMessageExecutor != null)
					return false;
			} else if (!consumeMessageExecutor.equals(other.consumeMessageExecutor))
				return false;
			if (consumer == null) {
				if (other.consumer != null)
					return false;
			} else if (!consumer.equals(other.consumer))
				return false;
			if (retryTemplate == null) {
				if (other.retryTemplate != null)
					return false;
			} else if (!retryTemplate.equals(other.retryTemplate))
				return false;
			return true;
		}

		private SimpleMessageListenerContainer getOuterType() {
			return SimpleMessageListenerContainer.this;
		}

	}

	/**
	 * With core equal to max, as init uses it, this is a fixed pool whose extra tasks wait in an
	 * unbounded LinkedBlockingQueue. Workers are daemon threads named prefix.worker.N, counting
	 * from 1 per pool.
	 */
	public ThreadPoolExecutor newLinkedQExecutor(final String namePrefix, int corePoolSize, int maximumPoolSize) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			private AtomicLong threadNum = new AtomicLong();

			@Override
			public Thread newThread(Runnable runnable) {
				String threadName = namePrefix + ".worker." + threadNum.incrementAndGet();
				Thread thread = new Thread(runnable, threadName);
				thread.setDaemon(true);
				thread.setPriority(Thread.NORM_PRIORITY);
				LOG.debug("Created thread[{}]: {}", threadName, thread);
				return thread;
			}
		}, new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				// With an unbounded queue the executor rejects only after shutdown; this handler
				// then puts the task on the queue instead of throwing.
				executor.getQueue().offer(r);
			}
		});
		return executor;
	}

	/**
	 * SynchronousQueue hands each task straight to a thread, creating threads up to
	 * maximumPoolSize; past that the task is rejected and goes to rejectedMessageHandler if one is
	 * set.
	 */
	protected ThreadPoolExecutor newSyncQExecutor(final String namePrefix, int corePoolSize, int maximumPoolSize) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
			private AtomicLong threadNum = new AtomicLong();

			@Override
			public Thread newThread(Runnable runnable) {
				String threadName = namePrefix + ".worker." + threadNum.incrementAndGet();
				Thread thread = new Thread(runnable, threadName);
				thread.setDaemon(true);
				thread.setPriority(Thread.NORM_PRIORITY);
				LOG.debug("Created thread[{}]: {}", threadName, thread);
				return thread;
			}
		});
		if (rejectedMessageHandler != null) {
			executor.setRejectedExecutionHandler(rejectedMessageHandler);
		} else {
			executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					// offer on a SynchronousQueue succeeds only when a worker is already waiting
					// to take a task.
					executor.getQueue().offer(r);
				}
			});
		}
		return executor;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVirtualHost() {
		return this.virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public long getPollMessageTimeout() {
		return pollMessageTimeout;
	}

	public void setPollMessageTimeout(long pollMessageTimeout) {
		this.pollMessageTimeout = pollMessageTimeout;
	}

	public String getExchangeName() {
		return exchangeName;
	}

	public void setExchangeName(String exchangeName) {
		this.exchangeName = exchangeName;
	}

	public String getExchangeType() {
		return exchangeType;
	}

	public void setExchangeType(String exchangeType) {
		this.exchangeType = exchangeType;
	}

	public String getConsumerQueueName() {
		return consumerQueueName;
	}

	public void setConsumerQueueName(String consumerQueueName) {
		this.consumerQueueName = consumerQueueName;
	}

	public String getConsumerBindingKey() {
		return consumerBindingKey;
	}

	public void setConsumerBindingKey(String bindingKey) {
		this.consumerBindingKey = bindingKey;
	}

	public boolean isQosEnabled() {
		return qosEnabled;
	}

	public void setQosEnabled(boolean qosEnabled) {
		this.qosEnabled = qosEnabled;
	}

	public int getPrefetchCount() {
		return prefetchCount;
	}

	public void setPrefetchCount(int prefetchCount) {
		this.prefetchCount = prefetchCount;
	}

	public void setFlowControlEnabled(boolean flowControlEnabled) {
		this.flowControlEnabled = flowControlEnabled;
	}

	public boolean isFlowControlEnabled() {
		return flowControlEnabled;
	}

	public void setTransactional(boolean transactional) {
		this.transactional = transactional;
	}

	public void setConfirmEnabled(boolean confirmEnabled) {
		this.confirmEnabled = confirmEnabled;
	}

	public long getMaxReconnectDelay() {
		return maxReconnectDelay;
	}

	public void setMaxReconnectDelay(long maxReconnectDelay) {
		this.maxReconnectDelay = maxReconnectDelay;
	}

	public double getBackOffMultiplier() {
		return backOffMultiplier;
	}

	public void setBackOffMultiplier(double backOffMultiplier) {
		this.backOffMultiplier = backOffMultiplier;
	}

	public int getMaxReconnectAttempts() {
		return maxReconnectAttempts;
	}

	public void setMaxReconnectAttempts(int maxReconnectAttempts) {
		this.maxReconnectAttempts = maxReconnectAttempts;
	}

	public long getReconnectDelay() {
		return reconnectDelay;
	}

	public void setReconnectDelay(long reconnectDelay) {
		this.reconnectDelay = reconnectDelay;
	}

	public int getPollMessagesThreads() {
		return pollMessagesThreads;
	}

	public void setPollMessagesThreads(int poolMessagesThreads) {
		this.pollMessagesThreads = poolMessagesThreads;
	}

	public int getConcurrentConsumer() {
		return concurrentConsumer;
	}

	public void setConcurrentConsumer(int concurrentConsumer) {
		this.concurrentConsumer = concurrentConsumer;
	}

	/**
	 * Returns a snapshot copy, so callers can iterate while threads remove themselves.
	 */
	public List<AsyncMessageProcessingConsumer> getReceiveConsumers() {
		return new ArrayList<AsyncMessageProcessingConsumer>(receiveConsumers.values());
	}

	public boolean isUseJmx() {
		return useJmx;
	}

	public void setUseJmx(boolean useJmx) {
		this.useJmx = useJmx;
	}

	/**
	 * Defaults lazily and is cached; for queue orders the name is ListenerContainer[orders].
	 * Thread and MBean names are built from it.
	 */
	public String getName() {
		if (!StringUtils.hasLength(name)) {
			name = "ListenerContainer[" + getConsumerQueueName() + "]";
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MessageListener getListener() {
		return listener;
	}

	/**
	 * Created on first use if none was set; destory sets it back to null after stopping it.
	 */
	public ManagementContext getManagementContext() {
		if (null == managementContext) {
			managementContext = new ManagementContext();
		}
		return managementContext;
	}

	public void setManagementContext(ManagementContext managementContext) {
		this.managementContext = managementContext;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public ConsumerStatsImpl getConsumerStats() {
		return consumerStats;
	}

	public MessageRetryPolicy getRequiredMessageRetryPolicy() {
		return messageRetryPolicy;
	}

	public void setMessageRetryPolicy(MessageRetryPolicy messageRetryPolicy) {
		this.messageRetryPolicy = messageRetryPolicy;
	}

	public ExecutorService getConsumerWorkService() {
		return consumerWorkService;
	}

	public void setConsumerWorkService(ExecutorService consumerWorkService) {}
}
