/*
 * Publishes Messages to RabbitMQ on channels from the inherited template and, when publisher
 * confirms are on, tracks each publish until the broker answers. doSend stores every message in a
 * per-channel sorted map under the channel's next publish sequence number. The confirm listener
 * installed by getChannel removes acked entries and reports them to the callback. It moves nacked
 * entries into a queue that a daemon resend thread drains back through send. Returned, shut-down
 * or destroyed channels drop their entries; initialize must run before nacks can be resent, and
 * doStop ends the thread.
 */
package org.seldenia.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.seldenia.mq.ResourceCreationListener;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.util.IOExceptionSupport;
import org.seldenia.mq.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ implement of AmqpTemplate.
 */
public class RabbitTemplate extends AmqpTemplate {

    private static final Logger LOG = LoggerFactory.getLogger(RabbitTemplate.class);

    /**
     * Is used to store the published but not yet confirmed messages of each Channel.<br>
     * The key is the Channel, the value maps the publish sequence number of that Channel to its Message;<br>
     * a Message is removed once the broker confirms (ack or nack) its sequence number.
     */
    private Map<Channel, TreeMap<Long, Message>> unconfirmedMessagesByChannel = new HashMap<Channel, TreeMap<Long, Message>>();

    /**
     * Is used to store the unacknowledged message which need to be resent.
     */
    private LinkedList<Message> nackedMessages = new LinkedList<Message>();

    /**
     * Guards unconfirmedMessagesByChannel: doSend and every listener take it before touching the
     * map, and the releaseReources methods rely on their callers holding it.
     */
    private ReentrantLock publishedMessagesLock = new ReentrantLock();

    /**
     * Guards nackedMessages and owns resendNotEmptyCondition, so handleNack must hold it to signal
     * and the resend thread holds it while checking for work.
     */
    private ReentrantLock nackedMessagesLock = new ReentrantLock();

    /**
     * Created and started in initialize, interrupted and set to null in doStop.
     */
    private ResendMessageThread resendThread;

    /**
     * Counted down by the resend thread as its very last step, so doStop can wait until the loop
     * has really ended.
     */
    private CountDownLatch resendThreadShutdownLatch = new CountDownLatch(1);

    /**
     * Counted down as soon as run begins; initialize waits on it so it returns only once the
     * thread is running.
     */
    private CountDownLatch resendLatch = new CountDownLatch(1);

    /**
     * Signalled by handleNack after it adds messages; the resend thread waits on it while the
     * nacked queue is empty.
     */
    private Condition resendNotEmptyCondition = nackedMessagesLock.newCondition();

    /** Resend Message Worker Thread */
    private class ResendMessageThread extends Thread {

        /**
         * Daemon so a forgotten thread cannot keep the JVM alive; priority 3 is below the default
         * of 5, giving resends less CPU than normal work.
         */
        public ResendMessageThread(String name) {
            setName(name);
            setDaemon(true);
            setPriority(3);
        }

        /**
         * Republishes each message through send, which takes the current channel and registers the
         * message again for confirms under a new sequence number. A sent message is removed from
         * the list; one whose send throws is logged and kept. For example, with [a, b, c] and b
         * failing, the list ends as [b]; because run reuses the list, b is tried again on its next
         * pass, which starts after a further nack arrives.
         */
        private void doResend(List<Message> pendingList) {
            if (!pendingList.isEmpty()) {
                Iterator<Message> it = pendingList.iterator();
                while (it.hasNext()) {
                    Message m = it.next();
                    try {
                        send(m.getExchangeName(), m.getRoutingKey(), m);
                        it.remove();
                    } catch (IOException e) {
                        LOG.error("ResendMessageThread - Fail to resend message: {}, due to {}", m.getMessageId(), e);
                    }
                }
            }
        }

        @Override
        public void run() {
            // initialize the array
            List<Message> nackedPendingMessages = new ArrayList<Message>();
            // Set only when lockInterruptibly is interrupted, so the exit log can tell a manual
            // shutdown from an interrupted thread.
            AtomicReference<Exception> exitCause = new AtomicReference<Exception>();
            // Lets initialize continue; it is counted down before the loop so a failure inside the
            // loop cannot block initialize.
            resendLatch.countDown();
            // doStop sets shutdown and then interrupts, so the loop ends either here or through
            // one of the interrupted waits below.
            while (!shutdown) {
                if (Thread.interrupted()) {
                    break;
                }
                try {
                    // Interruptible, so the interrupt from doStop also ends a wait for the lock;
                    // the interrupt status is restored before leaving.
                    nackedMessagesLock.lockInterruptibly();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    exitCause.set(e);
                    break;
                }

                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Resend Thread is waiting any nacked messages...");
                    }
                    // wait until nackedMessages is not empty; a nack that came meanwhile is not
                    // waited for
                    while (nackedMessages.isEmpty()) {
                        // await gives up nackedMessagesLock while it waits and takes it back
                        // before returning; the while loop guards against spurious wakeups, and
                        // doStop's interrupt makes it throw.
                        resendNotEmptyCondition.await();
                    }
                } catch (InterruptedException e) {
                    // Clears the interrupt status before the loop is left.
                    Thread.interrupted();
                    LOG.info("Resend [NotEmpty Condition] is interrupted, just exit loop");
                    break;
                }

                try {
                    // Moves every queued message into the thread-local list while the lock is
                    // held, so the slow network resend below runs unlocked and handleNack can keep
                    // queueing.
                    Iterator<Message> it = nackedMessages.iterator();
                    while (it.hasNext()) {
                        Message m = it.next();
                        nackedPendingMessages.add(m);
                        it.remove();
                    }
                } finally {
                    nackedMessagesLock.unlock();
                }

                // do resend outside nackMessagesLock
                doResend(nackedPendingMessages);

            }

            // The shutdown check alone leaves exitCause null on an await interrupt, so the log
            // says manual shutdown whenever shutdown was set and the lock wait was not
            // interrupted.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Exit {}, due to {}. Clear all nacked messages: {}.", getName(), shutdown && null == exitCause.get() ? "shutdown mannually" : "thread interrupted", nackedPendingMessages);
            }
            // Messages still in the local list at exit, such as ones whose resend failed, are
            // dropped and not queued again.
            nackedPendingMessages.clear();
            nackedPendingMessages = null;
            // Last statement of the thread, so doStop cannot return while the loop still uses
            // shared state.
            resendThreadShutdownLatch.countDown();
        }

    }

    /**
     * Set by doStop and reset by initialize; the resend loop reads it before each pass.
     */
    protected boolean shutdown;

    @Override
    public void initialize() throws Exception {
        // Reset before the thread starts, because the loop exits at once while shutdown is true.
        // The latches are new for each run, so a restarted template waits for its own thread.
        shutdown = false;
        resendLatch = new CountDownLatch(1);
        resendThreadShutdownLatch = new CountDownLatch(1);
        // The parent template is set up before the resend thread exists, so a resend cannot run
        // against an uninitialized template.
        super.initialize();
        resendThread = new ResendMessageThread("CMQ:Message Resend Thread");
        resendThread.start();
        try {
            // Blocks until run has started; an interrupt here is rethrown as an IOException that
            // keeps the InterruptedException as its cause.
            resendLatch.await();
        } catch (InterruptedException e) {
            throw IOExceptionSupport.create("Resend Message Thread can't be started",e);
        }
    }

    /**
     * Stops the resend thread before the parent template, so no resend can start on resources the
     * parent is tearing down.
     */
    @Override
    public void doStop() {
        if (!shutdown) {
            shutdown = true;
        }
        // The interrupt wakes the thread from await or from lockInterruptibly; the shutdown flag
        // alone would not end a thread that is blocked.
        resendThread.interrupt();
        try {
            // If this wait is interrupted, the warning is logged and shutdown goes on while the
            // thread may still be running.
            resendThreadShutdownLatch.await();
        } catch (InterruptedException ignore) {
            LOG.warn("Interrupted while waiting the " + resendThread.getName() + " to die", ignore);
        }
        resendThread = null;
        super.doStop();
    }

    /**
     * Uses the message's own exchange and routing key; when either is null, the three-argument
     * send falls back to the template's defaults.
     */
    public void send(Message message) throws IOException {
        send(message.getExchangeName(), message.getRoutingKey(), message);
    }

    /**
     * A null exchange or routing key is replaced by the template field of the same name. The
     * resend thread and external callers both publish through this method.
     */
    public void send(String exchangeName, String routingKey, Message message) throws IOException {
        if (null == exchangeName) {
            exchangeName = this.exchangeName;
        }
        if (null == routingKey) {
            routingKey = this.routingKey;
        }
        // Also installs the resource listener on first use, so every channel handed out here has
        // been set up for QoS, confirms and returns.
        Channel channel = getChannel();
        doSend(channel, message, exchangeName, routingKey);
        if (LOG.isDebugEnabled()) {
            LOG.debug("publish {} on exchange: {}, routingKey: {}", new Object[] { message.getMessageId(), exchangeName, routingKey });
        }
    }

    /**
     * The actual implementation level send method.<br>
     * 
     * When publisher confirms are enabled, the message is remembered under the channel's next
     * publish sequence number until the broker confirms it.
     * 
     * @param channel
     * @param message
     * @param exchangeName
     * @param routingKey
     * @throws IOException
     */
    protected void doSend(Channel channel, Message message, String exchangeName, String routingKey) throws IOException {
        // Properties are built before anything is tracked, so a failure here leaves the
        // unconfirmed map untouched.
        AMQP.BasicProperties props = setupBasicProperties(message, exchangeName, routingKey);
        // the sequence number the broker will use to confirm this message
        long nextPublishSeqNo = channel.getNextPublishSeqNo();
        // just save the unconfirmed invocations if locally confirmed
        if (isChannelLocallyConfirmed()) {
            // The entry is stored before publishing because the broker's confirm can arrive on
            // another thread right after the publish; stored later, the ack or nack would find
            // nothing.
            publishedMessagesLock.lock();
            try {
                TreeMap<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.get(channel);
                if (null == unconfirmedMessages) {
                    unconfirmedMessages = new TreeMap<Long, Message>();
                    unconfirmedMessagesByChannel.put(channel, unconfirmedMessages);
                }
                // For example, if the channel's next sequence number is 5, the message is kept
                // under 5 and a later ack or nack with delivery tag 5 finds it.
                unconfirmedMessages.put(nextPublishSeqNo, message);
            } finally {
                publishedMessagesLock.unlock();
            }
        }
        // send
        try {
            // Publishes through the inherited byte-array send with the message serialized by
            // toByteArray.
            send(exchangeName, routingKey, message.toByteArray(), props);
        } catch (IOException e) {
            // if failed, restore the channel state
            if (isChannelLocallyConfirmed()) {
                publishedMessagesLock.lock();
                try {
                    // Only the entry stored above is removed, so a message that never went out
                    // does not wait for a confirm.
                    Map<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.get(channel);
                    if (null != unconfirmedMessages) {
                        unconfirmedMessages.remove(nextPublishSeqNo);
                    }
                } finally {
                    publishedMessagesLock.unlock();
                }
            }
            // Rethrown so callers, including doResend, see the failure and can keep the message.
            throw e;
        }
    }

    /**
     * Generate the {@link AMQP.BasicProperties} for this message
     * 
     * @param message
     * @param exchangeName,
     *            the name of exchange where the message will be delivered
     * @param routingKey,
     *            the routing key with which the message is published
     * @return the properties of the message
     */
    private AMQP.BasicProperties setupBasicProperties(Message message, String exchangeName, String routingKey) {
        // The headers carry routing and producer metadata alongside the body, so a receiver can
        // read them without parsing the payload; null getter results are stored as they are.
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("exchangeName", exchangeName);
        headers.put("routingKey", routingKey);
        headers.put("producerId", message.getProducerId());
        headers.put("producerSequence", message.getProducerSequence());
        headers.put("remark", message.getRemark());
        headers.put("replyDispatcher", message.getReplyExchange());
        headers.put("replyRouter", message.getReplyQueue());
        // Delivery mode 2 is AMQP's persistent mode, and the timestamp turns the message's
        // millisecond value into a Date.
        AMQP.BasicProperties props = new AMQP.BasicProperties().builder()
                                                               .deliveryMode(2)
                                                               .messageId(message.getMessageId())
                                                               .contentType("text/plain")
                                                               .contentEncoding(message.getEncoding())
                                                               .timestamp(new Date(message.getTimestamp()))
                                                               .headers(headers)
                                                               .build();
        return props;
    }

    /**
     * Drops the tracked messages of one channel; they are neither resent nor reported to the
     * callback. A null channel is ignored, and callers must hold publishedMessagesLock.
     */
    protected void releaseReources(Channel ch) {
        if (null == ch) {
            return;
        }
        TreeMap<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.remove(ch);
        if (null != unconfirmedMessages) {
            unconfirmedMessages.clear();
            unconfirmedMessages = null;
        }
    }

    /**
     * Empties the tracking maps of every channel in unconfirmedMessagesByChannel, then the outer
     * map itself, without looking at which connection each channel belonged to; callers hold
     * publishedMessagesLock.
     */
    protected void releaseReources(Connection conn) {
        Iterator<Map.Entry<Channel, TreeMap<Long, Message>>> it = unconfirmedMessagesByChannel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Channel, TreeMap<Long, Message>> entry = it.next();
            TreeMap<Long, Message> unconfirmedMessages = entry.getValue();
            if (null != unconfirmedMessages) {
                unconfirmedMessages.clear();
                unconfirmedMessages = null;
            }
        }
        unconfirmedMessagesByChannel.clear();
    }

    /**
     * Builds the resource listener once, on the first call, and keeps it in the inherited field so
     * later calls reuse it for new connections and channels.
     */
    @Override
    public Channel getChannel() throws IOException {
        if (null == resourceListener) {
            resourceListener = new ResourceCreationListener() {

                @Override
                public void onCreateConnection(final Connection connection) throws IOException {
                    // Marks the template as connected; the shutdown listener and
                    // onDestroyConnection set it back to false.
                    connected = true;
                }

                // Sets up each new channel in a fixed order: QoS, flow control, shutdown, confirm
                // and return listeners, then transaction or confirm mode, and finally the exchange
                // declaration. The listeners are added before confirmSelect, so no confirm can
                // arrive without a handler.
                @Override
                public void onCreateChannel(final Channel channel) throws IOException {

                    // set global QoS
                    if (isQosEnabled()) {
                        // Limits how many unacknowledged deliveries the broker pushes to this
                        // channel to the configured prefetch count.
                        channel.basicQos(getPrefetchCount());
                    }
                    // set flow control
                    if (isFlowControlEnabled()) {
                        // active flow control at first
                        channel.flow(true);
                        // Created once and then added to every later channel as well.
                        if (null == flowControlListener) {
                            flowControlListener = new FlowListener() {

                                @Override
                                public void handleFlow(boolean active) throws IOException {
                                    LOG.warn("Flow contorl is {} on channel: {}", new Object[] { active ? "active" : "unactive", channel });
                                }
                            };
                        }
                        channel.addFlowListener(flowControlListener);
                    }
                    // shutdown handler
                    if (null == shutdownListener) {
                        // Created once and shared by all channels; it learns which connection or
                        // channel closed from the signal's reference, not from a captured
                        // variable.
                        shutdownListener = new ShutdownListener() {

                            @Override
                            public void shutdownCompleted(final ShutdownSignalException cause) {
                                Object reason = cause.getReason();
                                // A hard error means the whole connection closed, so the reference
                                // is a Connection and every channel's tracking is cleared;
                                // otherwise the reference is the closed Channel.
                                if (cause.isHardError()) {
                                    // connection level shutdown
                                    connected = false;
                                    Connection conn = (Connection) cause.getReference();
                                    LOG.error("Received ShutdownSignal of Connection: {}, due to: {}", new Object[] { conn, reason });
                                    try {
                                        // Interruptible, so a shutdown callback never hangs on the
                                        // lock; if interrupted it returns and the tracked messages
                                        // stay in place.
                                        publishedMessagesLock.lockInterruptibly();
                                    } catch (InterruptedException ignore) {
                                        LOG.warn("interrupt whiling try to get [publishedMessagesLock]");
                                        return;
                                    }
                                    try {
                                        releaseReources(conn);
                                    } finally {
                                        publishedMessagesLock.unlock();
                                    }
                                } else {
                                    // channel level shutdown
                                    Channel ch = (Channel) cause.getReference();
                                    LOG.error("Received ShutdownSignal of Channel: {}, due to: {}", new Object[] { ch, reason });
                                    // clear channel level resources
                                    try {
                                        publishedMessagesLock.lockInterruptibly();
                                    } catch (InterruptedException ignore) {
                                        LOG.warn("interrupt whiling try to get [publishedMessagesLock]");
                                        return;
                                    }
                                    try {
                                        releaseReources(ch);
                                    } finally {
                                        publishedMessagesLock.unlock();
                                    }
                                }
                            }
                        };
                    }
                    channel.addShutdownListener(shutdownListener);
                    // confirm listener, confirm the delivery
                    if (isChannelLocallyConfirmed()) {
                        // one listener for each channel, as it looks up that channel's messages
                            confirmListener = new ConfirmListener() {

                                @Override
                                public void handleNack(long deliveryTag, boolean multiple) throws IOException {
                                    List<Message> removedMessagesForNack = new ArrayList<Message>();
                                    publishedMessagesLock.lock();
                                    try {
                                        LOG.warn("Message: [{}, {}, {}] was lost, redelivery will notified.", new Object[] { channel, deliveryTag, multiple });
                                        // a. should remove them from unconfirmedMessagesByChannel
                                        if (multiple) {
                                            // remove all messages up to deliveryTag in the Channel
                                            TreeMap<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.get(channel);
                                            if (null != unconfirmedMessages) {
                                                // headMap(deliveryTag + 1) holds every key up to and
                                                // including the tag; for example, with keys {3, 4,
                                                // 5, 7} and a multiple nack for 5 it holds {3, 4,
                                                // 5}, and 7 stays.
                                                SortedMap<Long, Message> headMap = unconfirmedMessages.headMap(deliveryTag + 1);
                                                if (!headMap.isEmpty()) {
                                                    // The values are copied first because headMap is a
                                                    // view: clear() removes those entries from the
                                                    // underlying map itself.
                                                    removedMessagesForNack.addAll(headMap.values());
                                                    headMap.clear();
                                                }
                                            }
                                        } else {
                                            // remove single message related with deliveryTag
                                            TreeMap<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.get(channel);
                                            if (null != unconfirmedMessages) {
                                                Message m = unconfirmedMessages.remove(deliveryTag);
                                                if (null != m) {
                                                    removedMessagesForNack.add(m);
                                                }
                                            }
                                        }
                                    } finally {
                                        publishedMessagesLock.unlock();
                                    }
                                    // An empty result means no tracked entry had this tag, for
                                    // example because a return or a channel release already
                                    // removed it.
                                    if (removedMessagesForNack.isEmpty()) {
                                        LOG.warn("No message can be related with deliveryTag:[{}, {}], may something went wrong.", new Object[] { channel, deliveryTag });
                                    } else {
                                        // b. should add them into nackedMessages
                                        nackedMessagesLock.lock();
                                        try {
                                            nackedMessages.addAll(removedMessagesForNack);
                                            // c. notify resend thread
                                            resendNotEmptyCondition.signal();
                                        } finally {
                                            nackedMessagesLock.unlock();
                                        }
                                    }
                                    removedMessagesForNack.clear();
                                    removedMessagesForNack = null;
                                }

                                @Override
                                public void handleAck(long deliveryTag, boolean multiple) throws IOException {
                                    List<Message> removedMessagesForAck = new ArrayList<Message>();
                                    publishedMessagesLock.lock();
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Message{} from [{}, {}] have been processed successfully.", new Object[] { multiple ? "s" : "", channel, deliveryTag });
                                    }
                                    try {
                                        if (multiple) {
                                            // remove all messages up to deliveryTag in the Channel
                                            TreeMap<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.get(channel);
                                            if (null != unconfirmedMessages) {
                                                SortedMap<Long, Message> headMap = unconfirmedMessages.headMap(deliveryTag + 1);
                                                if (!headMap.isEmpty()) {
                                                    removedMessagesForAck.addAll(headMap.values());
                                                    headMap.clear();
                                                }
                                            }
                                        } else {
                                            // remove single message related with deliveryTag
                                            TreeMap<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.get(channel);
                                            if (null != unconfirmedMessages) {
                                                Message m = unconfirmedMessages.remove(deliveryTag);
                                                if (null != m) {
                                                    removedMessagesForAck.add(m);
                                                }
                                            }
                                        }
                                    } finally {
                                        publishedMessagesLock.unlock();
                                    }
                                    // The callback runs after the lock is released, once per acked
                                    // message, so slow callback code cannot block publishing or
                                    // other confirms.
                                    if (null != callback) {
                                        for (Message msg : removedMessagesForAck) {
                                            callback.onMessageSend(msg);
                                        }
                                    }
                                    removedMessagesForAck.clear();
                                    removedMessagesForAck = null;
                                }
                            };
                        channel.addConfirmListener(confirmListener);
                    }
                    // return listener, to listen the un-routable message
                    // one listener for each channel, like the confirm listener
                        returnListener = new ReturnListener() {

                            @Override
                            public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties, byte[] body) throws IOException {
                                LOG.warn("Message: {} can't be routed to {}, details: replyCode:{}, replyText:{}", new Object[] { properties.getMessageId(), exchange + "://" + routingKey, replyCode, replyText });
                                if (isChannelLocallyConfirmed()) {
                                    try {
                                        // If interrupted while waiting for the lock, it returns
                                        // and the entry stays tracked until a confirm or a release
                                        // removes it.
                                        publishedMessagesLock.lockInterruptibly();
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                    try {
                                        TreeMap<Long, Message> unconfirmedMessages = unconfirmedMessagesByChannel.get(channel);
                                        if (null != unconfirmedMessages) {
                                            Iterator<Map.Entry<Long, Message>> it = unconfirmedMessages.entrySet().iterator();
                                            while (it.hasNext()) {
                                                Map.Entry<Long, Message> entry = it.next();
                                                // Matches by message id, not by sequence number, and
                                                // removes every tracked entry with that id on this
                                                // channel.
                                                if (entry.getValue().getMessageId().equals(properties.getMessageId())) {
                                                    it.remove();
                                                }
                                            }
                                        }
                                    } finally {
                                        publishedMessagesLock.unlock();
                                    }
                                }
                            }
                        };
                    // Each channel gets a new return listener that captures it, so handleReturn
                    // searches only that channel's map.
                    channel.addReturnListener(returnListener);
                    // a transacted channel takes precedence over publisher confirms
                    if (isChannelLocallyTransacted()) {
                        // enable transaction channel
                        channel.txSelect();
                    } else {
                        // enable publisher confirm
                        if (isChannelLocallyConfirmed()) {
                            // Confirm mode makes the broker number publishes and ack or nack them;
                            // outside it the client's getNextPublishSeqNo returns 0, so doSend's
                            // keys would not match any delivery tag.
                            channel.confirmSelect();
                        }
                    }
                    // pre-create the exchange
                    if (StringUtils.hasLength(exchangeName)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Pre-create exchange: {} to avoid 404:[no exchange found in vhost]", new Object[] { exchangeName });
                        }
                        // Declared durable with the configured type, so publishing to the
                        // template's default exchange does not fail because the exchange does not
                        // exist.
                        channel.exchangeDeclare(exchangeName, getExchangeType(), true);
                    }
                }

                @Override
                public void onDestroyConnection(Connection connection) {
                    connected = false;
                    publishedMessagesLock.lock();
                    try {
                        releaseReources(connection);
                    } finally {
                        publishedMessagesLock.unlock();
                    }
                }

                @Override
                public void onDestroyChannel(Channel channel) {
                    // only the unconfirmed messages of the channel need to be cleared
                    publishedMessagesLock.lock();
                    try {
                        releaseReources(channel);
                    } finally {
                        publishedMessagesLock.unlock();
                    }
                }
            };
        }
        // The returned channel object is also the key doSend uses in unconfirmedMessagesByChannel,
        // so confirms on it find the messages sent through it.
        return getConnectionFactoryUtils().getResourceHolder(getConnectionFactory(), resourceListener).getChannel();
    }

}
