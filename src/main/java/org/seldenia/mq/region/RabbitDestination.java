/*
 * Accepts producer messages, stores each through the caller's JDBC connection, and later publishes
 * it to a RabbitMQ exchange through a RabbitTemplate. After the commit, sendMessage puts the
 * message into the prefetch cursor, either directly or through the page-cache thread, and calls
 * wakeup. A wakeup either runs iterate inline or signals the task runner. iterate pages up to
 * maxPageSize messages out of the cursor, and dispatch sends replayed messages first, then
 * held-back ones, then the new page. In ensure-processed mode, FlushAcksThread writes consumer
 * replies to the store in batches, and a scheduled task replays stored unprocessed messages. Sends
 * and wakeups need start to have run initialize, which creates the cursor, task runner and
 * template.
 */
package org.seldenia.mq.region;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.ObjectName;

import org.seldenia.mq.CmqService;
import org.seldenia.mq.MessageConsumedCallback;
import org.seldenia.mq.MessageListener;
import org.seldenia.mq.MessageSendCallback;
import org.seldenia.mq.ServiceStopper;
import org.seldenia.mq.SimpleMessageListenerContainer;
import org.seldenia.mq.audit.ProducerId;
import org.seldenia.mq.cursor.MessageStorePrefetch;
import org.seldenia.mq.exception.BrokerNotAvailableException;
import org.seldenia.mq.exception.MemoryReachedLimitException;
import org.seldenia.mq.jmx.ConnectionView;
import org.seldenia.mq.jmx.MBeanAssembler;
import org.seldenia.mq.marshaller.MessageMarshaler;
import org.seldenia.mq.marshaller.SimpleMessageMarshaler;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.rabbit.RabbitTemplate;
import org.seldenia.mq.store.AbstractMessageRecoveryListener;
import org.seldenia.mq.store.MessageStore;
import org.seldenia.mq.store.jdbc.TransactionContext;
import org.seldenia.mq.thread.TaskRunner;
import org.seldenia.mq.thread.TaskRunnerFactory;
import org.seldenia.mq.usage.MemoryUsage;
import org.seldenia.mq.util.AmqpUtils;
import org.seldenia.mq.util.Assertion;
import org.seldenia.mq.util.IOExceptionSupport;
import org.seldenia.mq.util.IdGenerator;
import org.seldenia.mq.util.JmxMetaUtils;
import org.seldenia.mq.util.NetUtils;
import org.seldenia.mq.util.StringUtils;
import org.seldenia.mq.util.ThreadPoolUtils;
import org.seldenia.mq.util.TimeUtils;
import org.seldenia.mq.util.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitDestination extends BaseDestination {

    private static final Logger LOG = LoggerFactory.getLogger(RabbitDestination.class);

    /**
     * Twice the available processor count, used as the maximum pool size in newSyncExecutor; on a
     * 4-core host this is 8.
     */
    public static final int THREAD_POOL_MAX_SIZE = Runtime.getRuntime().availableProcessors() * 2;

    /**
     * Hasten message processing periodically.
     */
    public static final long DEFAULT_HASTEN_MESSAGING_PERIOD = 3000;

    /**
     * The broker waits for a reply message coming back from the consumer. If no reply received in
     * {@link #DEFAULT_MESSAGE_REPLY_PERIOD} milliseconds, the affliated message is scheduled to resend to consumer.
     */
    public static final long DEFAULT_MESSAGE_REPLY_PERIOD = 10L * 60 * 1000;

    /**
     * Default threshold that the broker resend one message to the consumer at most.
     */
    public static final int MAX_RETRY_ATTEMPTS = 7;

    /**
     * All consumer should have a message reply consumer registered to parse and to update consistent message
     * information. The default number is 2.
     */
    public static final int DEFAULT_CNCR_MA_CNSUM = 2;

    /**
     * Default exchange for receiving processed message acknowledgement.
     */
    public static final String DEFAULT_PROCESS_EXCHANGE = "DEFAULT_ACK_EX";

    /**
     * Default qos prefetch count.
     */
    public static final int DEFAULT_PREFETCH_COUNT = 1000;

    /**
     * the time forward extension, by default, message store could not find the messages during immediate 3 hours.If
     * lack of messages occurred, {@link #timeForwardExtension} will be set to resolve data continuous fetching from
     * storage.
     */
    public static final int DEFAULT_TM_FOR_EXT = 60 * 60 * 3 * 1000;

    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000). It is the default for the replay
     * task's first delay, for its period, and for how far before now its scan window ends.
     */
    public static final long DEFAULT_MSG_SCAN_DELAY = 10 * 60 * 1000;

    /**
     * The unique ID generator.
     */
    private IdGenerator idGenerator = new IdGenerator();

    /**
     * The unique producer Id.
     */
    private ProducerId producerId;

    /**
     * Publisher for the received exchange, built by setupRabbitService during initialize unless
     * already set, started there and set to null again by destroy. isServerAvailable reads it, so
     * it must exist before paging or dispatching.
     */
    private RabbitTemplate rabbitTemplate;

    /**
     * Created in initialize from the factory with this destination as its argument; asyncWakeup
     * signals it and destroy shuts it down first.
     */
    private TaskRunner taskRunner;

    private TaskRunnerFactory taskRunnerFactory;

    /**
     * Counts wakeups requested but not yet absorbed. Both wakeup paths increment it, and each
     * iterate call decrements it by at most one, so iterate's return value tells whether more
     * wakeups arrived meanwhile.
     */
    private AtomicInteger pendingWakeups = new AtomicInteger();

    // List全部用分页的list
    private List<Message> pagedInPendingDispatch = new LinkedList<Message>();
    /**
     * Guards pagedInPendingDispatch. dispatch holds the write lock across the network sends of
     * held-back messages, so doPageIn and iterate readers wait for that whole send.
     */
    private ReentrantReadWriteLock pagedInPendingDispatchLock = new ReentrantReadWriteLock();
    /**
     * Makes iterate single-threaded, so only one thread pages in and dispatches at a time.
     */
    private Object iteratingMutex = new Object();
    /**
     * Set inside iterate. wakeup reads it without holding iteratingMutex to choose between
     * iterating inline and handing off to the task runner.
     */
    private boolean iterationRunning = false;
    /**
     * When true and no iteration is running, wakeup runs iterate on the caller's own thread
     * instead of signalling the task runner.
     */
    private boolean optimizedDispatch = false;
    /**
     * Connection settings shared by the publishing template and the ack listener container;
     * configure overwrites all four from the destination URL in the constructor.
     */
    private String host = "localhost";
    private int port = AmqpUtils.DEFAULT_PORT;
    private String username = "guest";
    private String password = "guest";
    /**
     * Publishing virtual host of RabbitMQ
     */
    private String publishVirtualHost = "/";

    /**
     * Enable publish confirm mechanism or not for this consistent messaging service.
     */
    private boolean publishConfirmEnabled = false;

    /**
     * Virtual host used only by the ack listener container; publishing uses publishVirtualHost.
     */
    private String consumeVirtualHost = "/";
    // The exchange and routerDict of binding queue.
    private String receivedExchange;
    /**
     * Filled together with receivedExchange from the URL's exchange and routingKey parameters.
     * They name where messages are published, and buildMessage stamps both on every message.
     */
    private String receivedRoutingKey;

    /**
     * When true, doMessageSend checks memoryUsage before the store insert and either fails or
     * waits while memory is full.
     */
    private boolean flowControl;
    /**
     * Checked before sendFailIfNoSpaceAfterTimeout, so when both are set a full memory budget
     * fails the send at once.
     */
    private boolean sendFailIfNoSpace;
    /**
     * Milliseconds to wait for memory space before a send fails. Zero or a negative value falls
     * back to an untimed-out waitForSpace(1000, 100) call.
     */
    private long sendFailIfNoSpaceAfterTimeout;

    /**
     * When true, doMessageSend throws BrokerNotAvailableException before the store insert if the
     * template is not running, so send never reaches the commit callback.
     */
    private boolean failWhenBrokerNotAvailable = false;

    /**
     * Created lazily as a SimpleMessageMarshaler on the first getMessageMarshaler call.
     */
    private MessageMarshaler marshaler;
    /**
     * Maximum pool size of the executor that createDefaultExecutor builds for memoryUsage; the
     * default is the processor count.
     */
    private int maxExecutorThreads = Runtime.getRuntime().availableProcessors();
    /**
     * Prefetch cursor over messages waiting to be paged in, created and started in initialize;
     * every access in this class goes through messagesLock.
     */
    private MessageStorePrefetch messages;

    /**
     * Serializes the statistics update in messageSent, so the sample times read around one enqueue
     * increment are not mixed with another thread's increment.
     */
    private ReentrantLock sendLock = new ReentrantLock();

    /**
     * The write lock is taken for appends and for paging out of the cursor; the read lock is taken
     * only for the emptiness check in iterate.
     */
    private ReentrantReadWriteLock messagesLock = new ReentrantReadWriteLock();

    /**
     * The interval time that wake up unconsumed messages.
     */
    private long hastenMessagingPeriod = DEFAULT_HASTEN_MESSAGING_PERIOD;

    /**
     * Runs every hastenMessagingPeriod ms once initialize schedules it. If wakeups are already
     * pending it only signals the task runner again; otherwise it goes through wakeup, which may
     * iterate inline. This keeps held-back and cursor messages moving even when no new sends
     * arrive.
     */
    private Runnable hastenMessagingTask = new Runnable() {
        @Override
        public void run() {

            if (pendingWakeups.get() > 0) {
                asyncWakeup();
            } else {
                try {
                    wakeup();
                } catch (Exception e) {
                    LOG.error("HastenMessaging - Failed to page in more queue messages ", e);
                }
            }
        }
    };

    /**
     * Regulate the maximum retry attempts of each message.Broker discards the message if its retry attempts great or
     * equals to the {@link #messageRetryAttempts}.
     */
    private int messageRetryAttempts = MAX_RETRY_ATTEMPTS;

    /**
     * Assume MessageAck not responded, the double delivery messages will be re-delivered to consumer side.
     */
    private List<Message> redeliveredWaitingProcess = new LinkedList<>();

    /**
     * Does broker should ensure message to be processed by consuemr.
     * <p>
     * Broker adopts message ack mechanism to make sure message to be processed.
     */
    private boolean ensureMessageToBeProcessed;

    private String processQueueName;
    private String processExchange = DEFAULT_PROCESS_EXCHANGE;
    private String processExchangeType = "direct";
    /**
     * Handed to the ack listener container as its number of concurrent consumers.
     */
    private int concurrentMessageAckConsumers = DEFAULT_CNCR_MA_CNSUM;
    private int pollMessageThreads = 0;
    private boolean qosEnabled = true;
    /**
     * Serves two roles: it is the prefetch count of the ack listener container, and it is the
     * pending-ack count that makes shouldFlush flush before the interval ends.
     */
    private int prefetchCount = DEFAULT_PREFETCH_COUNT;

    /**
     * Callback upon the message consumed by consumer.
     */
    private MessageConsumedCallback messageConsumedCallback;

    /**
     * Passed to batchAcknowledgeMessage by FlushAcksThread, so each ack batch is written within
     * this context; it can be replaced through setTransactionContext.
     */
    private TransactionContext transactionContext = new TransactionContext();

    /**
     * Listener container.
     */
    private SimpleMessageListenerContainer listenerContainer;

    /**
     * The period scanning message, default 10 * 60 * 1000 means 10 minutes.
     */
    private long replayUnProcessedMsgsPeriod = DEFAULT_MSG_SCAN_DELAY;
    private long replayUnProcessedMsgsDelay = DEFAULT_MSG_SCAN_DELAY;
    private long messageScanStartTime;
    /**
     * Three hours in ms by default; it feeds the scan window start, and setTimeForwardExtension
     * rejects values below unprocessedMessageScanDelay.
     */
    private int timeForwardExtension = DEFAULT_TM_FOR_EXT;
    private long unprocessedMessageScanDelay = DEFAULT_MSG_SCAN_DELAY;

    /**
     * Scheduled by startCompensation. Each run recovers unprocessed stored messages in a time
     * window, moves those under the retry limit into redeliveredWaitingProcess with their attempt
     * count raised, and discards the rest. It then writes the new counts to the store and wakes
     * dispatch.
     */
    private Runnable replayUnProcessedMessagesTask = new Runnable() {

        // Kept across runs, but the drain loop below removes every element in the same run, so
        // nothing carries over to the next one.
        List<Message> unConsumedMessages = new LinkedList<Message>();

        @Override
        public void run() {

            // Start of the scan window, computed by TimeUtils.getStartTimeOfOneDay from
            // timeForwardExtension.
            messageScanStartTime = TimeUtils.getStartTimeOfOneDay(timeForwardExtension);

            long now = System.currentTimeMillis();
            // The window ends unprocessedMessageScanDelay before now, which leaves recent messages
            // to normal dispatch and acks; with the default delay, a run at 12:00:00 scans up to
            // 11:50:00.
            long messageScanEndTime = now - unprocessedMessageScanDelay;
            long[] timeRange = new long[]{messageScanStartTime, messageScanEndTime};

            try {
                // Recover messages those have not been processed from storage
                store.recover(timeRange, getMaxPageSize(), (byte) 1, getMaxMessageRetryAttempts(), new AbstractMessageRecoveryListener() {

                    @Override public boolean recoverMessage(Message message) throws Exception {
                        // isDuplicate is overridden to return false, so every recovered message is
                        // stamped and collected.
                        if (!isDuplicate(message)) {
                            // Reply coordinates are set to this destination's current ack exchange
                            // and routing key, so the consumer's reply reaches the queue that the
                            // listener container binds.
                            message.setReplyExchange(getProcessExchange());
                            message.setReplyQueue(getProcessRoutingKey());
                            unConsumedMessages.add(message);

                            return true;
                        }
                        return false;
                    }

                    @Override public boolean isDuplicate(Message message) {
                        return false;
                    }

                    /**
                     * Test whether memory does not reach up limit.
                     *
                     * @return Return true if memory does not reach limit, otherwise false.
                     */
                    @Override public boolean hasSpace() {
                        // With no memoryUsage yet, the listener reports that space is available.
                        return null != memoryUsage ? !memoryUsage.isFull() : true;
                    }

                });
            } catch (IOException e) {
                LOG.error("Recovering messages err in ReplayUnProcessedMessagesTask, reason " + e, e);
            }

            LOG.info("Compensate {} messages from {} at {}", unConsumedMessages.size(),
                    getReceivedExchange() + "://" + getReceivedRoutingKey(), new Date(System.currentTimeMillis()));

            // An empty result ends the run without touching the store or waking dispatch; the log
            // shows the next expected run as now plus the period.
            if (unConsumedMessages.isEmpty()) {
                LOG.info("Have not any unconsumed messages, wait next scheduler[{}]",
                        new Date(now + getReplayUnProcessedMsgsPeriod()));
                return;
            }

            List<Message> updatedMessages = new ArrayList<>();

            // The write lock is needed because dispatch swaps the redeliveredWaitingProcess list
            // under this same lock; adding without it could put messages into a list that dispatch
            // has already taken.
            redeliveredWaitingProcessedLock.writeLock().lock();
            try {
                Iterator<Message> it = unConsumedMessages.iterator();
                while (it.hasNext()) {
                    Message node = it.next();
                    it.remove();

                    // With the default limit of 7, a message recovered with 6 attempts is queued
                    // and its count raised to 7, while one recovered with 7 goes to
                    // messageDiscarded and its count is not written back.
                    if (node.getRetryAttempts() < getMaxMessageRetryAttempts()) {
                        redeliveredWaitingProcess.add(node);
                        updatedMessages.add(increaseMessageRetryAttempt(node));
                    } else {
                        messageDiscarded(node);
                    }
                }
            } finally {
                redeliveredWaitingProcessedLock.writeLock().unlock();
            }

            // A failed count update is only logged. The messages are already queued for redelivery
            // above, so they go out while the store still holds the old count.
            try {
                // Must be no longer contain messages that reach the maximum retry attempts.
                store.setMessageRetryAttempts(updatedMessages.toArray(new Message[updatedMessages.size()]));
            } catch (IOException e) {
                LOG.error("ReplyMessageTask - Fail to update message retry attempts: [{}], due to: {}", updatedMessages,
                        e);
            }
            // Wakes dispatch so the queued redeliveries, which dispatch sends first, go out
            // without waiting for the hasten task.
            wakeup();
        }
    };

    /**
     * Handoff between sendMessage and the page-cache thread when asyncCache is on; the queue is
     * unbounded, so put never waits for capacity.
     */
    private LinkedBlockingQueue<Message> cachedMessages = new LinkedBlockingQueue<>();

    /**
     * Daemon consumer of cachedMessages. Each message it takes is appended to the cursor under the
     * messages write lock, counted by messageSent and followed by a wakeup. It loops while the
     * destination is started and not stopped, and it exits on interrupt.
     */
    class PageCacheThread extends Thread {

        public PageCacheThread(String name) {
            setName(name);
            setDaemon(true);
            setPriority(pageCacheThreadPriority);
        }

        @Override public void run() {
            // Releases initialize, which awaits this latch right after starting the thread.
            pageCacheStartLatch.countDown();

            LOG.info("{} is starting...", getName());
            try {
                while (started.get() && !stopped.get()) {
                    try {
                        // Blocks until a message arrives; the interrupt from destroy breaks this
                        // wait and ends the loop.
                        Message message = cachedMessages.take();
                        if (service.isUseJmx()) {
                            getDestinationStatistics().getMessagesCached().decrement();
                        }
                        messagesLock.writeLock().lock();
                        try {
                            messages.addMessageLast(message);
                        } finally {
                            messagesLock.writeLock().unlock();
                        }
                        messageSent(message);
                        wakeup();
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                        LOG.info("{} is interrupted, exit.", getName());
                        break;
                    }
                }
            } finally {
                // Counted down however run ends, so the stopLatch.await in destroy returns once
                // the thread has finished.
                stopLatch.countDown();
            }
        }
    }

    /**
     * start returns early once stopped is set, so each of these one-shot latches only ever serves
     * a single page-cache or flush thread.
     */
    private CountDownLatch pageCacheStartLatch = new CountDownLatch(1);
    private CountDownLatch stopLatch = new CountDownLatch(1);

    private PageCacheThread pageCacheThread;

    /**
     * Cache message in memory and give a response to Producer as soon as the message arrived. Then persist message in
     * storage, dispatch to target consumption later.
     */
    private boolean asyncCache = true;

    /**
     * Priority applied to the page-cache thread in its constructor; 5 equals Thread.NORM_PRIORITY.
     */
    private int pageCacheThreadPriority = 5;

    /**
     * The waited acknowledgement messages.
     */
    private List<String> waitedAcknowledgements;

    /**
     * Guards waitedAcknowledgements, which messageConsumed, FlushAcksThread and waitedCount all
     * use.
     */
    private ReentrantReadWriteLock waitedLock = new ReentrantReadWriteLock();

    /**
     * The interval in milliseconds between flushes of message acknowledgements, default 3000ms.
     */
    private long flushIntervalInMillis = 3000L;

    /**
     * Whether flush message acknowledgement immediately or not.
     */
    private boolean flushImmediately;

    /**
     * The system time (in milliseconds) of the last flush.
     */
    private long lastFlushTime;

    /**
     * Milliseconds that FlushAcksThread sleeps on an idle pass in interval mode, and after every
     * pass in immediate mode.
     */
    private long batchUpdateSleepInterval = 500L;

    /**
     * Batches consumer acknowledgements. When shouldFlush holds, it moves the pending ids out
     * under the write lock and writes them with one batchAcknowledgeMessage call, putting them
     * back on an IOException so the next pass retries them. It stops on interrupt or once the
     * destination is stopped.
     */
    class FlushAcksThread extends Thread {

        public FlushAcksThread(String name) {
            setName(name);
            setPriority(5);
            setDaemon(true);
        }

        private void doInterval() throws InterruptedException {
            LOG.debug(
                    "No MessageAck or no necessary to do batch update, Sleeping for {} milli(s) before trying again... ",
                    batchUpdateSleepInterval);
            TimeUnit.MILLISECONDS.sleep(batchUpdateSleepInterval);
        }

        @Override public void run() {
            LOG.info("{} is starting...", getName());

            flushAckStartLatch.countDown();

            while (started.get() && !stopped.get()) {

                if (shouldFlush()) {

                    List<String> pendingAcks = null;
                    try {

                        // Recorded before the write, so a failed write still restarts the interval
                        // and the ids put back wait for the next trigger.
                        lastFlushTime = System.currentTimeMillis();

                        waitedLock.writeLock().lock();

                        // Copy and clear happen in one lock hold, so ids added meanwhile by
                        // messageConsumed go into the cleared list for the next batch.
                        pendingAcks = new ArrayList<>(waitedAcknowledgements.size());
                        try {
                            for (String id : waitedAcknowledgements) {
                                pendingAcks.add(id);
                            }
                            waitedAcknowledgements.clear();
                        } finally {
                            waitedLock.writeLock().unlock();
                        }

                        // Thread.interrupted checks and clears the flag set by destroy; when it is
                        // set, the thread returns instead of writing.
                        if (!Thread.interrupted()) {
                            try {
                                if (!pendingAcks.isEmpty()) {
                                    store.batchAcknowledgeMessage(getTransactionContext(), pendingAcks);
                                }
                            } catch (IOException e) {
                                LOG.error("Fail to batch flush acks", e);
                                // the ids go back to the shared list for the next flush
                                waitedLock.writeLock().lock();
                                try {
                                    waitedAcknowledgements.addAll(pendingAcks);
                                } finally {
                                    waitedLock.writeLock().unlock();
                                }
                            }
                        } else {
                            LOG.info("{} is stopping...", getName());
                            return;
                        }

                    } catch (Exception ignore) {
                    } finally {
                        // Clearing only empties the local copy; after an IOException the ids were
                        // already added back to the shared list.
                        if (null != pendingAcks) {
                            pendingAcks.clear();
                        }
                    }
                } else {
                    // In immediate mode shouldFlush is always true, so this branch never runs
                    // there and the sleep below paces the loop instead.
                    if (!flushImmediately) {
                        try {
                            doInterval();
                        } catch (InterruptedException e) {
                            Thread.interrupted();
                            LOG.info("{} is stopping...", getName());
                            return;
                        }
                    }
                }

                if (flushImmediately) {
                    try {
                        doInterval();
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                        LOG.info("{} is stopping...", getName());
                        return;
                    }
                }

                // Picks up an interrupt that arrived outside the sleeps, for example during the
                // store write.
                if (Thread.interrupted()) {
                    break;
                }
            }
            LOG.info("{} is stopping...", getName());
        }
    }

    private FlushAcksThread flushAcksThread;

    private CountDownLatch flushAckStartLatch = new CountDownLatch(1);

    /**
     * Makes startCompensation and stopCompensation mutually exclusive, so scheduling and
     * cancelling the replay task cannot interleave.
     */
    private ReentrantLock compensateLock = new ReentrantLock();
    private CmqService service;

    /**
     * Parses the composite destination name as a URL to set the connection and exchange settings,
     * then gives the destination a generated producer id; nothing connects until start.
     */
    public RabbitDestination(CmqService service, MessageStore store, String compositePhysicalDestinationName,
            TaskRunnerFactory taskRunnerFactory) throws IOException {
        super(store, compositePhysicalDestinationName);
        configure(URL.valueOf(compositePhysicalDestinationName));

        if (null == producerId) {
            producerId = new ProducerId(idGenerator.generateId());
        }
        this.service = service;
        this.taskRunnerFactory = taskRunnerFactory;
    }

    /**
     * Host, port, credentials, exchange and routing key take whatever the URL returns. The three
     * reply settings change only when their parameter is non-empty; otherwise defaults such as
     * DEFAULT_ACK_EX stay.
     */
    private void configure(URL destUrl) {
        setHost(destUrl.getHost());
        setPort(destUrl.getPort());
        setUsername(destUrl.getUsername());
        setPassword(destUrl.getPassword());

        setReceivedExchange(destUrl.getParameter("exchange"));
        setReceivedRoutingKey(destUrl.getParameter("routingKey"));

        String replyExchange = destUrl.getParameter("replyExchange");
        if (StringUtils.hasLength(replyExchange)) {
            setProcessExchange(replyExchange);
        }

        String replyExchangeType = destUrl.getParameter("replyExchangeType");
        if (StringUtils.hasLength(replyExchangeType)) {
            setProcessExchangeType(replyExchangeType);
        }

        String replyRoutingKey = destUrl.getParameter("replyRoutingKey");
        if (StringUtils.hasLength(replyRoutingKey)) {
            // The replyRoutingKey parameter names the ack queue; the routing key used for binding
            // and for replies is that name plus _ROUTER.
            setProcessQueueName(replyRoutingKey);
        }
    }

    /**
     * Requires a destination name and a store. initialize calls it first, so a missing store fails
     * start before any thread is created.
     */
    public void afterPropertiesSet() {
        Assertion.notEmpty(getDestinationName(), "Message destination must not be empty.");

        if (LOG.isDebugEnabled()) {
            LOG.debug("By default, message will be routed to {} on {}",
                    getReceivedExchange() + "://" + getReceivedRoutingKey(), getHost() + ":" + getPort());
        }

        Assertion.notNull(store);
    }

    /**
     * Initialize it, and will the destination start automatically or not.
     */
    public void initialize() throws Exception {
        // Order matters: the page-cache thread, memory usage, store, cursor and task runner come
        // first, then the ack path in ensure mode, then the template, and last the scheduler and
        // the periodic hasten task.
        afterPropertiesSet();
        // Registers the exchange and routing key pair with the statistics only when both have text
        // and JMX is on.
        if (StringUtils.hasText(getReceivedExchange()) && StringUtils.hasText(getReceivedRoutingKey()) && service.isUseJmx()) {
            getDestinationStatistics()
                    .addDestination(new URL(getReceivedExchange(), getReceivedRoutingKey()).toString());
        }

        if (isAsyncCache()) {
            if (null == pageCacheThread) {
                pageCacheThread = new PageCacheThread("CMQ-PageCacheThread");
            }
            pageCacheThread.start();
            // Waits until the thread's run has begun before initialization continues.
            pageCacheStartLatch.await();
        }

        // Memory budget for queued messages, capped at getMemoryLimit. Flow control in
        // doMessageSend and hasSpace in recovery read it, and messageDelivered releases each sent
        // message's serialized size.
        memoryUsage = new MemoryUsage(getDestinationName() + " - AllocatedMessageMemory");
        memoryUsage.setLimit(getMemoryLimit());
        memoryUsage.setExecutor(createDefaultExecutor());
        memoryUsage.start();
        store.start();

        if (service.isUseJmx()) {
            // Seeds the message gauge with the store's existing count, so JMX includes messages
            // stored before this start.
            getDestinationStatistics().getMessages().add(store.getMessageCount());
        }
        messages = new MessageStorePrefetch(this);
        messages.start();

        taskRunner = taskRunnerFactory.createTaskRunner(this);

        // The ack path exists only in ensure mode: the listener container receives consumer
        // replies and FlushAcksThread writes them, while waitedAcknowledgements stays null
        // otherwise.
        if (ensureMessageToBeProcessed) {
            if (null == listenerContainer) {
                listenerContainer = setupListenerContainer();
            }
            listenerContainer.start();

            // Initial capacity equals prefetchCount, which is also the count that triggers an
            // early flush.
            waitedAcknowledgements = new ArrayList<>(prefetchCount);
            flushAcksThread = new FlushAcksThread("CMQ-FlushAcksThread");
            flushAcksThread.start();
            flushAckStartLatch.await();
        }

        // Initialize and start {@link #rabbitTemplate}
        if (null == rabbitTemplate) {
            rabbitTemplate = setupRabbitService();
        }

        // isServerAvailable reads the template's started and stopped state, so paging and dispatch
        // send nothing until this start succeeds.
        rabbitTemplate.start();

        scheduler.start();

        // Hasten message processing periodically.
        if (getHastenMessagingPeriod() > 0) {
            // A period of zero or less leaves the hasten task unscheduled.
            scheduler.executePeriodically(hastenMessagingTask, getHastenMessagingPeriod());
        }
    }

    /**
     * Stops the parts in this order: task runner, scheduler, ack container and flush thread,
     * template, store, cursor, memory usage, and finally the page-cache thread. Each service stop
     * goes through one ServiceStopper, and its throwFirstException is called last.
     */
    public void destroy() throws Exception {
        try {
            if (null != taskRunner) {
                taskRunner.shutdown();
            }
        } catch (InterruptedException e) {
            LOG.error("Fail to shutdown " + taskRunnerFactory.getName() + ", reason: " + e, e);
        }

        ServiceStopper stopper = new ServiceStopper();
        stopper.stop(scheduler);
        if (ensureMessageToBeProcessed) {
            stopper.stop(listenerContainer);
            listenerContainer = null;
            if (null != flushAcksThread) {
                // The interrupt ends the flush loop at its next sleep or interrupt check; join
                // waits for it to return.
                flushAcksThread.interrupt();
                try {
                    flushAcksThread.join();
                } catch (InterruptedException ignore) {
                }
                flushAcksThread = null;
            }
        }

        // Stop and release
        stopper.stop(rabbitTemplate);
        rabbitTemplate = null;
        stopper.stop(store);
        stopper.stop(messages);
        stopper.stop(memoryUsage);

        if (null != pageCacheThread) {
            // The interrupt breaks the blocking take; join and stopLatch both wait for run to
            // finish.
            pageCacheThread.interrupt();
            pageCacheThread.join();
            stopLatch.await();
        }

        stopper.throwFirstException();
    }

    /**
     * Initialize the broker and start it.
     */
    public void start() throws Exception {
        // A stopped destination is never restarted, and compareAndSet lets only the first caller
        // run initialize.
        if (stopped.get()) {
            return;
        }

        if (started.compareAndSet(false, true)) {
            try {
                initialize();
                wakeup();
            } catch (Exception e) {
                LOG.error("Failed to start Consistent Messaging Service. Reason: " + e, e);
                try {
                    if (!stopped.get()) {
                        // After a failed initialize, stop runs destroy to release whatever had
                        // started, and then the original exception is rethrown.
                        stop();
                    }
                } catch (Exception ex) {
                    LOG.warn("Failed to stop broker after failure in starting ", ex);
                }
                throw e;
            }
        }
    }

    /**
     * Stop the broker and release all I/O resources it holds.
     */
    public void stop() throws Exception {
        // Calling stop before start does nothing. stopped is set even when destroy throws, so a
        // later start returns at once.
        if (!started.get()) {
            return;
        }
        try {
            destroy();
        } finally {
            stopped.set(true);
        }
    }

    /**
     * Start or resume message compensation.
     * <p>
     * Message compensation need the {@link #messageRetryAttempts} to determine whether a message has reaches its
     * maximum retry attempts, if retry attempts reaches its maximum, message discards.
     */
    public void startCompensation() throws IOException {
        // Lock acquisition is interruptible, and an interrupt is turned into an IOException. The
        // replay task is scheduled only in ensure mode and with a positive period, using
        // replayUnProcessedMsgsDelay as its first delay.
        try {
            compensateLock.lockInterruptibly();
        } catch (InterruptedException e) {
            LOG.info("Interrupt compensation starting");
            throw IOExceptionSupport.create(e);
        }

        try {
            if (ensureMessageToBeProcessed) {

                if (isEnsureMessageToBeProcessed() && getReplayUnProcessedMsgsPeriod() > 0) {
                    scheduler.executePeriodically(replayUnProcessedMessagesTask, getReplayUnProcessedMsgsDelay(),
                            getReplayUnProcessedMsgsPeriod());
                }

                LOG.info("Compensation: replay unconsumed message in {}/ms", getReplayUnProcessedMsgsDelay());
            } else {
                LOG.info("EnsureMessageTobeProcess is false, no compensation runs.");
            }
        } finally {
            compensateLock.unlock();
        }
    }

    /**
     * Pause message compensate strategy.
     */
    public void stopCompensation() {
        // Cancels the replay task; an interrupt while waiting for the lock returns without
        // cancelling.
        try {
            compensateLock.lockInterruptibly();
        } catch (InterruptedException e) {
            LOG.info("Interrupt compensation stopping...");
            return;
        }
        try {
            scheduler.cancel(replayUnProcessedMessagesTask);
        } finally {
            compensateLock.unlock();
        }
    }

    /**
     * Setup message ack service container, for handling {@link MessageAck} message.
     *
     * @return Returns {@link SimpleMessageListenerContainer}.
     */
    private SimpleMessageListenerContainer setupListenerContainer() {
        // Builds the consumer for ack replies on the process exchange. Its queue is named by
        // getProcessQueueName and bound with that name plus _ROUTER, the same reply routing key
        // that buildMessage stamps on each message.
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        container.setHost(host);
        container.setPort(port);
        container.setUsername(username);
        container.setPassword(password);

        container.setVirtualHost(consumeVirtualHost);
        // Set exchange and its routing key name.
        container.setExchangeName(processExchange);
        container.setExchangeType(processExchangeType);

        container.setConsumerQueueName(getProcessQueueName());
        container.setConsumerBindingKey(getProcessQueueName() + "_ROUTER");

        container.setConcurrentConsumer(getConcurrentMessageAckConsumers());
        container.setQosEnabled(qosEnabled);
        container.setPrefetchCount(prefetchCount);
        container.setPollMessagesThreads(pollMessageThreads);

        container.setUseJmx(service.isUseJmx());
        if (service.isUseJmx()) {
            container.setManagementContext(service.getManagementContext());
        }

        // Setup message ack task.
        container.setListener(new MessageListener() {
            @Override public void onMessage(byte[] message) throws Exception {
                if (null != message) {
                    // Each reply body carries the message id as bytes; new String decodes it with
                    // the platform default charset before it is queued for the next batch flush.
                    String messageId = new String(message);
                    messageConsumed(messageId);
                    LOG.debug("{} has been processed successfully by consumer",
                            messageId);
                }
            }
        });

        return container;
    }

    /**
     * Setup {@link RabbitTemplate} for publishing message to consumer.
     *
     * @return Returns a {@link RabbitTemplate} object.
     */
    private RabbitTemplate setupRabbitService() {
        // Publisher for the received exchange and routing key on publishVirtualHost. Its send
        // callback calls acknowledge, which moves one message from in-flight to dequeued in the
        // statistics.
        RabbitTemplate rabbitService = new RabbitTemplate();
        rabbitService.setHost(host);
        rabbitService.setPort(port);
        rabbitService.setUsername(username);
        rabbitService.setPassword(password);

        rabbitService.setVirtualHost(publishVirtualHost);
        rabbitService.setConfirmEnabled(publishConfirmEnabled);

        rabbitService.setExchangeName(getReceivedExchange());
        rabbitService.setRoutingKey(getReceivedRoutingKey());

        rabbitService.setCallback(new MessageSendCallback() {
            @Override public void onMessageSend(Message message) throws IOException {
                acknowledge(message);
            }
        });

        // A JMX registration failure is only logged; the template is returned either way.
        if (service.isUseJmx()) {
            try {
                Hashtable<String, String> table = new Hashtable<>();
                table.put("DestinationName", JmxMetaUtils.encodeObjectNamePart(getDestinationName()));
                table.put("Type", "Connection");
                register(new ConnectionView(rabbitService.getConnectionFactoryUtils()),
                        ObjectName.getInstance(JmxMetaUtils.DEFAULT_DOMAIN_NAME,
                                table));
            } catch (Exception ignore) {
                LOG.warn(ignore.getMessage());
            }
        }

        return rabbitService;
    }

    /**
     * Errors from MBean registration are logged and not rethrown.
     */
    public void register(Object obj, ObjectName objectName) {
        try {
            MBeanAssembler.registerMBean(service.getManagementContext(), obj, objectName);
        } catch (Exception e) {
            LOG.error("Fail to register MBean: {}, due to: {}", objectName, e);
        }
    }

    /**
     * Increments pending wakeups before signalling, so the next iterate finds at least one
     * pending.
     */
    protected void asyncWakeup() {
        pendingWakeups.incrementAndGet();
        taskRunner.wakeup();
    }

    /**
     * Inline path: with optimized dispatch on and no iteration running, the caller's thread runs
     * iterate. Otherwise the work is handed to the task runner. Both paths add one pending wakeup,
     * which iterate consumes.
     */
    protected void wakeup() {
        if (isOptimizedDispatch() && !iterationRunning) {
            pendingWakeups.incrementAndGet();
            iterate();
        } else {
            // Notify task runner
            asyncWakeup();
        }
    }

    /**
     * If any redelivered, stored or paged-in pending message exists, try to dispatch.
     *
     * @return true if wakeups are still pending.
     */
    public boolean iterate() {
        // Checks the redelivery list, the cursor and the held-back list under their own read
        // locks, and pages in and dispatches once if any of them is non-empty. An IOException from
        // sending is logged, not thrown.
        boolean shouldDispatch = false;
        synchronized (iteratingMutex) {
            iterationRunning = true;

            // Test whether stored messages or not.
            redeliveredWaitingProcessedLock.readLock().lock();
            try {
                shouldDispatch |= !redeliveredWaitingProcess.isEmpty();
            } finally {
                redeliveredWaitingProcessedLock.readLock().unlock();
            }

            messagesLock.readLock().lock();
            try {
                shouldDispatch |= !messages.isEmpty();
            } finally {
                messagesLock.readLock().unlock();
            }

            pagedInPendingDispatchLock.readLock().lock();
            try {
                shouldDispatch |= !pagedInPendingDispatch.isEmpty();
            } finally {
                pagedInPendingDispatchLock.readLock().unlock();
            }

            if (shouldDispatch) {
                try {
                    doPageInAndDispatch(false);
                } catch (IOException e) {
                    LOG.error("Failed to page in more queue messages ", e);
                }
            }

            // Consumes one pending wakeup without going below zero. For example, two pending
            // before the run leave one, so true is returned.
            if (pendingWakeups.get() > 0) {
                pendingWakeups.decrementAndGet();
            }
            iterationRunning = false;

            return pendingWakeups.get() > 0;
        }
    }

    /**
     * Pages messages out of the cursor into the held-back list without sending them; doBrowse uses
     * it. Duplicates are skipped only when the list was empty beforehand.
     */
    void doPageInNotDispatch(boolean force) throws IOException {
        List<Message> newlyPaged = doPageIn(force);
        pagedInPendingDispatchLock.writeLock().lock();
        try {
            if (pagedInPendingDispatch.isEmpty()) {
                for (Message msg : newlyPaged) {
                    if (!pagedInPendingDispatch.contains(msg)) {
                        pagedInPendingDispatch.add(msg);
                    }
                }
            } else {
                pagedInPendingDispatch.addAll(newlyPaged);
            }
        } finally {
            pagedInPendingDispatchLock.writeLock().unlock();
        }
    }

    /**
     * Pages in and sends in one step; iterate uses it.
     */
    private void doPageInAndDispatch(boolean force) throws IOException {
        dispatch(doPageIn(force));
    }

    /**
     * If force is true, messages are paged in regardless of the pending dispatch size.
     */
    public List<Message> doPageIn(boolean force) throws IOException {
        // Removes up to min(maxPageSize, cursor size) messages from the cursor. Nothing is paged
        // when the cursor is empty, when the template is down, or, unless force is set, when
        // maxPageSize messages are already held back; an empty list is returned in those cases.
        // Example: maxPageSize 200, cursor 350, 10 held back gives 200 messages; 200 held back
        // without force gives none.
        List<Message> result = null;
        int toPageIn = Math.min(getMaxPageSize(), messages.size());
        int pagedInPendingSize = 0;
        pagedInPendingDispatchLock.readLock().lock();
        try {
            pagedInPendingSize = pagedInPendingDispatch.size();
        } finally {
            pagedInPendingDispatchLock.readLock().unlock();
        }
        if ((0 < toPageIn) && ((force) || (pagedInPendingSize < getMaxPageSize())) && isServerAvailable()) {
            int count = 0;
            result = new ArrayList<Message>(toPageIn);
            messagesLock.writeLock().lock();
            try {
                // The cursor is given the batch size and reset to its start, and the finally block
                // releases it even if iteration throws.
                messages.setMaxBatchSize(toPageIn);
                messages.reset();
                while (messages.hasNext() && count < toPageIn) {
                    Message node = messages.next();
                    messages.remove();
                    result.add(node);
                    count++;
                }
            } finally {
                messages.release();
                messagesLock.writeLock().unlock();
            }
        } else {
            result = new ArrayList<Message>();
        }
        return result;
    }

    /**
     * Guards redeliveredWaitingProcess: the replay task adds under it, and dispatch swaps the list
     * out and puts leftovers back under it.
     */
    private ReentrantReadWriteLock redeliveredWaitingProcessedLock = new ReentrantReadWriteLock();

    /**
     * Dispatches given message.
     */
    void dispatch(List<Message> pendingList) throws IOException {

        // Sends in priority order: replayed redeliveries, then messages held back from earlier
        // passes, then the newly paged list. A new page is sent at once only when nothing is still
        // held back; otherwise it is queued behind the held-back messages and another wakeup is
        // requested.
        boolean doWakeup = false;

        // Redelivery process has the highest priority
        List<Message> redeliveredWaitingProcessedCopy = new ArrayList<>();

        redeliveredWaitingProcessedLock.writeLock().lock();
        try {
            // Swapping in a fresh list lets the replay task keep adding while this thread sends,
            // without holding the lock during network calls.
            redeliveredWaitingProcessedCopy = redeliveredWaitingProcess;
            redeliveredWaitingProcess = new LinkedList<>();
        } finally {
            redeliveredWaitingProcessedLock.writeLock().unlock();
        }

        if (!redeliveredWaitingProcessedCopy.isEmpty()) {
            try {
                // held back while the broker is unavailable: kept for the next dispatch
                redeliveredWaitingProcessedCopy.addAll(doActualDispatch(redeliveredWaitingProcessedCopy, true));
            } finally {
                // Whatever was not sent, whether held back or left over after a send error, goes
                // back to the front ahead of messages added during the send.
                redeliveredWaitingProcessedLock.writeLock().lock();
                try {
                    redeliveredWaitingProcess.addAll(0, redeliveredWaitingProcessedCopy);
                } finally {
                    redeliveredWaitingProcessedLock.writeLock().unlock();
                }
            }
            redeliveredWaitingProcessedCopy.clear();
        }

        pagedInPendingDispatchLock.writeLock().lock();
        try {
            // dispatch the message those has not been dispatched.
            if (!pagedInPendingDispatch.isEmpty()) {
                // Sent messages are removed from the list in place, and the returned list holds
                // only those held back while the broker is down; that returned list becomes the
                // new held-back list.
                pagedInPendingDispatch = doActualDispatch(pagedInPendingDispatch);
            }

            if (null != pendingList && !pendingList.isEmpty()) {
                if (pagedInPendingDispatch.isEmpty()) {
                    // Dispatched from the pending list, so a send that fails leaves the unsent
                    // messages pending.
                    pagedInPendingDispatch.addAll(pendingList);
                    pagedInPendingDispatch = doActualDispatch(pagedInPendingDispatch);
                } else {
                    for (Message msg : pendingList) {
                        if (!pagedInPendingDispatch.contains(msg)) {
                            pagedInPendingDispatch.add(msg);
                        }
                    }

                    // Appending behind the existing held-back messages keeps them first in order;
                    // the requested wakeup sends everything on a later pass.
                    doWakeup = true;
                }
            }
        } finally {
            pagedInPendingDispatchLock.writeLock().unlock();
        }

        if (doWakeup) {
            // TaskRunner will prevent this from being called by a dispatch in cue of pagedInPendingDispatch.
            asyncWakeup();
        }
    }

    /**
     * Walks the list once. While the template is down, each message moves from the list into the
     * returned list. While it is up, each message is published, passed to messageDelivered and
     * removed. A send IOException is rethrown at once, leaving that message and any later ones in
     * the input list. With compensate set, the delivery statistics and the memory release are
     * skipped.
     */
    List<Message> doActualDispatch(List<Message> pendingList, boolean compensate) throws IOException {
        List<Message> result = new ArrayList<Message>();
        if (null != pendingList && 0 < pendingList.size()) {
            Iterator<Message> it = pendingList.iterator();
            while (it.hasNext()) {
                Message message = it.next();

                if (!isServerAvailable()) {
                    if (result.contains(message)) {
                        continue;
                    }
                    it.remove();
                    result.add(message);
                } else {
                    try {
                        doActualSendToBroker(message);
                        messageDelivered(message, compensate);
                        it.remove();
                    } catch (IOException e) {
                        LOG.error("Fail to send {} to {}, cause: {}", message.getMessageId(),
                                getReceivedExchange() + ":" + getReceivedRoutingKey(), e);
                        throw e;
                    }
                }
            }
        }
        return result;
    }

    List<Message> doActualDispatch(List<Message> pendingList) throws IOException {
        return doActualDispatch(pendingList, false);
    }

    /**
     * A random UUID with the dashes removed, in upper case: 32 hex characters. buildMessage uses
     * it when the producer gives no id.
     */
    private String generateUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    /**
     * Runs after the store commit. With asyncCache the message is queued for the page-cache
     * thread, which does the cursor append, the statistics and the wakeup; otherwise this thread
     * does all three. An interrupt while queueing is only logged.
     */
    protected void sendMessage(Message message) {
        if (isAsyncCache()) {
            try {
                cachedMessages.put(message);
                if (service.isUseJmx()) {
                    getDestinationStatistics().getMessagesCached().increment();
                }
            } catch (InterruptedException ignore) {
                LOG.info("{} is interrupted, fail to cache message: {}",
                        "sendMessage", message.getMessageId());
            }
        } else {
            messagesLock.writeLock().lock();
            try {
                messages.addMessageLast(message);
            } finally {
                messagesLock.writeLock().unlock();
            }
            messageSent(message);
            wakeup();
        }
    }

    /**
     * Send message to broker using {@link RabbitTemplate}.
     */
    protected void doActualSendToBroker(Message message) throws IOException {
        // rabbitTemplate must be set, which initialize ensures.
        rabbitTemplate.send(message);
    }

    /**
     * Browses the physical destination.
     */
    public void doBrowse(List<Message> browseList, int maxSize) {
        // Pages in without sending, then copies up to maxSize distinct held-back messages into
        // browseList. The paged messages stay held back and go out with the next dispatch.
        try {
            // Buffer all the messages that need to be dispatched to memory, without sending them.
            doPageInNotDispatch(false);

            pagedInPendingDispatchLock.readLock().lock();
            try {
                addAll(pagedInPendingDispatch, browseList, maxSize);
            } finally {
                pagedInPendingDispatchLock.readLock().unlock();
            }

        } catch (IOException e) {
            LOG.error("Problem retrieving message for browsing", e);
        }
    }

    /**
     * Looks up a message by id from the store.
     */
    public Message getMessage(String id) {
        // Reads straight from the store; a lookup IOException is logged and null is returned.
        Message node = null;

        if (null ==  node) {
            try {
                return store.getMessage(id);
            } catch (IOException ignore) {
                LOG.info("Could not find {} from storage, due to: {}", id, ignore.getMessage());
            }
        }

        return node;
    }

    /**
     * Appends messages not yet in browseList until it reaches maxSize; contains compares with
     * Message.equals, so the cost grows with both lists.
     */
    private void addAll(Collection<Message> rawList, List<Message> browseList, int maxSize) {

        Iterator<Message> it = rawList.iterator();
        while (it.hasNext() && browseList.size() < maxSize) {
            Message node = it.next();
            if (!browseList.contains(node)) {
                browseList.add(node);
            }
        }
    }

    public boolean isOptimizeStorage() {
        return true;
    }

    private Message increaseMessageRetryAttempt(Message message) {
        return message.increaseMessageRetryAttempt();
    }

    /**
     * Generates an id when the producer gave none or an empty one, and turns a null remark into an
     * empty string. It also stamps the received exchange and routing key, the producer id, the
     * reply coordinates and the current time.
     */
    private Message buildMessage(OutboundMessage outboundMessage) throws IOException {
        String messageId = outboundMessage.getMessageId();
        if (!StringUtils.hasLength(messageId)) {
            messageId = generateUUID();
        }

        String remark = outboundMessage.getRemark();
        if (null == remark) {
            remark = "";
        }

        Message message = new Message();
        message.setMessageId(messageId);
        message.setBody(outboundMessage.getBody());
        message.setExchangeName(getReceivedExchange());
        message.setRoutingKey(getReceivedRoutingKey());
        message.setProducerId(producerId.getId());

        message.setReplyExchange(getProcessExchange());
        message.setReplyQueue(getProcessRoutingKey());

        message.setTimestamp(System.currentTimeMillis());
        message.setRemark(remark);

        return message;
    }

    /**
     * Order matters: the message is stored through the caller's connection, the callback commits
     * that connection, and only then is the message queued for publishing. A failure while storing
     * or committing therefore throws before anything is sent.
     */
    public void send(Connection connection, ConnectionCommitCallback callback, OutboundMessage outboundMessage) throws Exception {
        Message message = buildMessage(outboundMessage);

        doMessageSend(connection, message);

        callback.commit(connection);

        sendMessage(message);
    }

    /**
     * Called before sending the msg
     */
    protected void doMessageSend(Connection connection, final Message message) throws Exception {

        // All checks run before the store insert. A down broker fails the send when
        // failWhenBrokerNotAvailable is set. With flow control on and memory full, the send fails
        // at once, or fails if no space appears within sendFailIfNoSpaceAfterTimeout ms, or else
        // waits through waitForSpace(1000, 100).
        if (failWhenBrokerNotAvailable && !isServerAvailable()) {
            throw new BrokerNotAvailableException("Broker is not started or shutdown.");
        }

        if (isFlowControl() && memoryUsage.isFull()) {
            LOG.warn("Usage Manager Memory Limit (" + memoryUsage.getLimit() + ") reached on "
                    + NetUtils.getLocalHostName() + ". Producers will be throttled to the rate at which messages are removed " + "from this destination to prevent flooding it.");

            if (isSendFailIfNoSpace()) {
                throw new MemoryReachedLimitException("Usage Manager Memory Limit reached. Stopping producer ("
                        + NetUtils.getLocalHostName() + ") to prevent flooding ");
            } else if (sendFailIfNoSpaceAfterTimeout > 0) {
                if (!memoryUsage.waitForSpace(getSendFailIfNoSpaceAfterTimeout(), 100)) {
                    throw new MemoryReachedLimitException("sendFailIfNoSpaceAfterTimeout expired," +
                            " forcing exception on send, usage: " + memoryUsage);
                }
            } else {
                waitForSpace(1000, 100);
            }
        }

        store.addMessage(connection, message);
    }

    /**
     * Called by the template's send callback. Only statistics change: with JMX on, one message
     * moves from in-flight to dequeued. A null message is ignored.
     */
    public void acknowledge(Message message) throws IOException {
        if (null == message) {
            return;
        }

        // Add to destination statistics
        if (service.isUseJmx()) {
            getDestinationStatistics().getDequeues().increment();
            getDestinationStatistics().getInflights().decrement();
        }
    }

    /**
     * Updates enqueue statistics after the message has been cached for dispatch.
     */
    public void messageSent(Message message) {
        // Does nothing without JMX. The enqueue counter's last sample time is read before and
        // after its increment, and the difference is added as process time. An interrupt while
        // waiting for the lock restores the flag and skips the update.
        if (!service.isUseJmx()) {
            return;
        }
        try {
            sendLock.lockInterruptibly();
        } catch (InterruptedException e) {
            LOG.info("Interrupt whiling try get send lock...");
            Thread.currentThread().interrupt();
            return;
        }
        try {
            getDestinationStatistics().getMessages().increment();
            long start = getDestinationStatistics().getEnqueues().getLastSampleTime();
            getDestinationStatistics().getEnqueues().increment();
            long end = getDestinationStatistics().getEnqueues().getLastSampleTime();
            getDestinationStatistics().getProcessTime().addTime(end - start);
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * Releases the message's serialized size from memoryUsage after a publish, and with JMX counts
     * it as dispatched and in flight.
     */
    public void messageDelivered(Message message) {
        memoryUsage.decreaseUsage(message.getSerializedSize());
        if (service.isUseJmx()) {
            getDestinationStatistics().getDispatched().increment();
            getDestinationStatistics().getInflights().increment();
        }
    }

    /**
     * Replayed messages, marked by compensate, skip both the memory release and the counters.
     */
    private void messageDelivered(Message node, boolean compensate) {
        if (!compensate) {
            messageDelivered(node);
        }
    }

    /**
     * Flushes in immediate mode, when pending acks reach prefetchCount, or when more than
     * flushIntervalInMillis has passed since the last flush; with the defaults, 1000 pending acks
     * or 3001 ms triggers one. Since lastFlushTime starts at 0, the first check is always true,
     * and an empty batch skips the store write.
     */
    private boolean shouldFlush() {
        return flushImmediately
                || waitedCount() >= prefetchCount || System.currentTimeMillis() - lastFlushTime > flushIntervalInMillis;
    }

    private int waitedCount() {
        waitedLock.readLock().lock();
        try {
            return waitedAcknowledgements.size();
        } finally {
            waitedLock.readLock().unlock();
        }
    }

    /**
     * Queues the id for the next batch flush and, with JMX on, counts it as processed. If a
     * callback is set, it receives the message reloaded from the store. An interrupt while waiting
     * for the lock returns without recording the id.
     */
    public void messageConsumed(String messageId) throws IOException {
        try {
            waitedLock.writeLock().lockInterruptibly();
        } catch (InterruptedException e) {
            Thread.interrupted();
            return;
        }
        try {
            waitedAcknowledgements.add(messageId);
        } finally {
            waitedLock.writeLock().unlock();
        }
        if (service.isUseJmx()) {
            getDestinationStatistics().getMessageProcessed().increment();
        }
        if (null != messageConsumedCallback) {
            messageConsumedCallback.messageConsumed(store.getMessage(messageId));
        }
    }

    /**
     * Only logs; the stored state of the message is not changed here.
     */
    public void messageDiscarded(Message message) {
        LOG.warn("Message: {} is discarded", message.getMessageId());
    }

    /**
     * Returns at most maxPageSize held-back messages; as a side effect, messages are paged out of
     * the cursor into the held-back list.
     */
    public Message[] browse() {
        List<Message> browsableList = new ArrayList<Message>();
        doBrowse(browsableList, getMaxPageSize());
        return browsableList.toArray(new Message[browsableList.size()]);
    }

    /**
     * Messages accepted but not yet moved into the cursor by the page-cache thread.
     */
    public int getPreCachedMessages() {
        return cachedMessages.size();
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
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getConsumeVirtualHost() {
        return consumeVirtualHost;
    }

    public void setConsumeVirtualHost(String consumeVirtualHost) {
        this.consumeVirtualHost = consumeVirtualHost;
    }

    /**
     * True only while the template is started and not stopped; doPageIn and doActualDispatch hold
     * messages back when it is false.
     */
    public boolean isServerAvailable() {
        return rabbitTemplate.isStarted() && !rabbitTemplate.isStopped();
    }

    public String getReceivedExchange() {
        return receivedExchange;
    }

    public void setReceivedExchange(String receivedExchange) {
        this.receivedExchange = receivedExchange;
    }

    public String getReceivedRoutingKey() {
        return receivedRoutingKey;
    }

    public void setReceivedRoutingKey(String receivedRoutingKey) {
        this.receivedRoutingKey = receivedRoutingKey;
    }

    public int getTimeForwardExtension() {
        return timeForwardExtension;
    }

    /**
     * Rejects values below the scan delay; with the defaults, 10800000 ms against 600000 ms is
     * accepted.
     */
    public void setTimeForwardExtension(int timeForwardExtension) {
        if (timeForwardExtension < getUnprocessedMessageScanDelay()) {
            throw new IllegalArgumentException("If timeForwardExtension is less than messageScanInterval, " + "time range could be negative.");
        }
        this.timeForwardExtension = timeForwardExtension;
    }

    public long getHastenMessagingPeriod() {
        return hastenMessagingPeriod;
    }

    public void setHastenMessagingPeriod(long hastenMessagingPeriod) {
        this.hastenMessagingPeriod = hastenMessagingPeriod;
    }

    public long getReplayUnProcessedMsgsPeriod() {
        return replayUnProcessedMsgsPeriod;
    }

    public void setReplayUnProcessedMsgsPeriod(long replayUnProcessedMsgsPeriod) {
        this.replayUnProcessedMsgsPeriod = replayUnProcessedMsgsPeriod;
    }

    public long getReplayUnProcessedMsgsDelay() {
        return replayUnProcessedMsgsDelay;
    }

    public void setReplayUnProcessedMsgsDelay(long replayUnProcessedMsgsDelay) {
        this.replayUnProcessedMsgsDelay = replayUnProcessedMsgsDelay;
    }

    public boolean isFlowControl() {
        return flowControl;
    }

    public void setFlowControl(boolean flowControl) {
        this.flowControl = flowControl;
    }

    public boolean isSendFailIfNoSpace() {
        return sendFailIfNoSpace;
    }

    public void setSendFailIfNoSpace(boolean sendFailIfNoSpace) {
        this.sendFailIfNoSpace = sendFailIfNoSpace;
    }

    public long getSendFailIfNoSpaceAfterTimeout() {
        return sendFailIfNoSpaceAfterTimeout;
    }

    public void setSendFailIfNoSpaceAfterTimeout(long sendFailIfNoSpaceAfterTimeout) {
        this.sendFailIfNoSpaceAfterTimeout = sendFailIfNoSpaceAfterTimeout;
    }

    public boolean isFailWhenBrokerNotAvailable() {
        return failWhenBrokerNotAvailable;
    }

    public void setFailWhenBrokerNotAvailable(boolean failWhenBrokerNotAvailable) {
        this.failWhenBrokerNotAvailable = failWhenBrokerNotAvailable;
    }

    public int getMaxExecutorThreads() {
        return maxExecutorThreads;
    }

    public void setMaxExecutorThreads(int maxExecutorThreads) {
        this.maxExecutorThreads = maxExecutorThreads;
    }

    /**
     * Defaults lazily to the local host name, or to localhost when it cannot be resolved, and
     * caches the result, so destinations on different hosts consume separate ack queues.
     */
    public String getProcessQueueName() {
        if (null == processQueueName) {
            try {
                processQueueName = NetUtils.getLocalHostName();
            } catch (UnknownHostException e) {
                LOG.warn("Could not get host name, due to {}, {} will be used.", e.getMessage(), "localhost");
                processQueueName = "localhost";
            }
        }
        return processQueueName;
    }

    public void setProcessQueueName(String name) {
        processQueueName = name;
    }

    /**
     * Example: a queue named host1 gives the routing key host1_ROUTER, the same binding key the
     * listener container uses.
     */
    public String getProcessRoutingKey() {
        return getProcessQueueName() + "_ROUTER";
    }

    public String getProcessExchange() {
        return processExchange;
    }

    public void setProcessExchange(String processExchange) {
        this.processExchange = processExchange;
    }

    public String getProcessExchangeType() {
        return processExchangeType;
    }

    public void setProcessExchangeType(String processExchangeType) {
        this.processExchangeType = processExchangeType;
    }

    public int getConcurrentMessageAckConsumers() {
        return concurrentMessageAckConsumers;
    }

    public void setConcurrentMessageAckConsumers(int concurrentMessageAckConsumers) {
        this.concurrentMessageAckConsumers = concurrentMessageAckConsumers;
    }

    public int getPollMessageThreads() {
        return pollMessageThreads;
    }

    public void setPollMessageThreads(int pollMessageThreads) {
        this.pollMessageThreads = pollMessageThreads;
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

    public boolean isOptimizedDispatch() {
        return optimizedDispatch;
    }

    public void setOptimizedDispatch(boolean optimizedDispatch) {
        this.optimizedDispatch = optimizedDispatch;
    }

    public int getMaxMessageRetryAttempts() {
        return messageRetryAttempts;
    }

    public long getUnprocessedMessageScanDelay() {
        return unprocessedMessageScanDelay;
    }

    public void setUnprocessedMessageScanDelay(long unprocessedMessageScanDelay) {
        this.unprocessedMessageScanDelay = unprocessedMessageScanDelay;
    }

    public void setMessageRetryAttempts(int messageRetryAttempts) {
        this.messageRetryAttempts = messageRetryAttempts;
    }

    public boolean isEnsureMessageToBeProcessed() {
        return ensureMessageToBeProcessed;
    }

    public void setEnsureMessageToBeProcessed(boolean ensureMessageToBeProcessed) {
        this.ensureMessageToBeProcessed = ensureMessageToBeProcessed;
    }

    public boolean isAsyncCache() {
        return asyncCache;
    }

    public void setAsyncCache(boolean asyncCache) {
        this.asyncCache = asyncCache;
    }

    public int getPageCacheThreadPriority() {
        return pageCacheThreadPriority;
    }

    public void setPageCacheThreadPriority(int pageCacheThreadPriority) {
        this.pageCacheThreadPriority = pageCacheThreadPriority;
    }

    public long getFlushIntervalInMillis() {
        return flushIntervalInMillis;
    }

    public void setFlushIntervalInMillis(long flushIntervalInMillis) {
        this.flushIntervalInMillis = flushIntervalInMillis;
    }

    public boolean isFlushImmediately() {
        return flushImmediately;
    }

    public void setFlushImmediately(boolean flushImmediately) {
        this.flushImmediately = flushImmediately;
    }

    public long getBatchUpdateSleepInterval() {
        return batchUpdateSleepInterval;
    }

    public void setBatchUpdateSleepInterval(long batchUpdateSleepInterval) {
        this.batchUpdateSleepInterval = batchUpdateSleepInterval;
    }

    public MessageMarshaler getMessageMarshaler() {
        if (null == marshaler) {
            marshaler = new SimpleMessageMarshaler();
        }
        return marshaler;
    }

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    public MessageStore getMessageStore() {
        return store;
    }

    public MessageStorePrefetch getMessages() {
        return messages;
    }

    public void setMessageConsumedCallback(MessageConsumedCallback callback) {
        messageConsumedCallback = callback;
    }

    public TransactionContext getTransactionContext() {
        return transactionContext;
    }

    public void setTransactionContext(TransactionContext transactionContext) {
        this.transactionContext = transactionContext;
    }

    /**
     * Creates the executor used by the memory usage.
     *
     * @return a new executor with daemon worker threads.
     */
    public ThreadPoolExecutor createDefaultExecutor() {

        // Pool for memoryUsage with zero core threads, up to maxExecutorThreads daemon workers
        // named RabbitDestination.worker.N, and an unbounded queue. With zero core threads and an
        // unbounded queue, ThreadPoolExecutor queues each task and starts a worker only when none
        // is running. Uncaught worker errors are logged.
        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(0, maxExecutorThreads, Integer.MAX_VALUE, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

                    // Numbers the worker threads from 1 in creation order.
                    private long i = 0;

                    public Thread newThread(Runnable runnable) {
                        i++;
                        Thread thread = new Thread(runnable, "RabbitDestination.worker." + i);
                        thread.setDaemon(true);
                        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                            @Override public void uncaughtException(Thread t, Throwable e) {
                                LOG.error("Error in thread '{}'", t.getName(), e);
                            }
                        });
                        return thread;
                    }
                }, new RejectedExecutionHandler() {

                    // A rejected task gets one timed offer of up to 60 seconds to the work queue,
                    // and an interrupt during that wait becomes a RejectedExecutionException.
                    @Override public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        try {
                            executor.getQueue().offer(r, 60, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new RejectedExecutionException("Interrupted waiting for RabbitDestination.worker");

                        }

                        throw new RejectedExecutionException("Timed Out while attempting to enqueue Task.");

                    }
                });

        return executor;
    }

    /**
     * Pool for ack processing built by ThreadPoolUtils, with 1 to THREAD_POOL_MAX_SIZE threads, an
     * unbounded queue and the same timed re-offer on rejection as createDefaultExecutor.
     */
    public ThreadPoolExecutor newSyncExecutor() {
        return ThreadPoolUtils.createThreadPool("MessageAck Processor", 1, THREAD_POOL_MAX_SIZE,
                new LinkedBlockingQueue<Runnable>(), 60, new RejectedExecutionHandler() {

            @Override public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    executor.getQueue().offer(r, 60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RejectedExecutionException("Interrupted waiting for MessageAck Processor.worker");
                }

                throw new RejectedExecutionException("Timed Out while attempting to enqueue Task.");

            }
        });
    }
}
