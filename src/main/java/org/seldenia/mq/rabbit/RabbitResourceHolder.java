/*
 * Holds one connection and one channel per thread. addChannel binds a channel to the calling
 * thread through a ThreadLocal and records it in a shared list and a thread-keyed map. start runs
 * a scheduler that periodically closes the channels of threads that have died, found through the
 * map; stop halts the scheduler and then destroy closes every channel and the connection.
 * getChannel returns the calling thread's channel, or null if it has none.
 */
package org.seldenia.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.seldenia.mq.amqp.ResourceHolder;
import org.seldenia.mq.thread.Scheduler;
import org.seldenia.mq.util.AmqpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitResourceHolder implements ResourceHolder {
    private static final Logger LOG = LoggerFactory.getLogger(RabbitResourceHolder.class);

    /**
     * 1000 * 60 * 30 ms = 1,800,000 ms, thirty minutes, used both as the first delay and as the
     * period of the cleanup task.
     */
    public static final long DEFAULT_CLEAN_PERIOD = 1000 * 60 * 30;

    private Connection connection;

    private ThreadLocal<Channel> dedicatedChannel = new ThreadLocal<Channel>();

    /**
     * Copy-on-write, so getChannels and destroy can take copies while other threads add or remove
     * channels.
     */
    private List<Channel> channels = new CopyOnWriteArrayList<Channel>();
    /**
     * ConcurrentHashMap rejects null values, which is why each put is preceded by a null check on
     * the channel.
     */
    private Map<Thread, Channel> threadByChannel = new ConcurrentHashMap<Thread, Channel>();

    private long cleanDelay = DEFAULT_CLEAN_PERIOD;

    private long cleanPeriod = DEFAULT_CLEAN_PERIOD;

    private Scheduler scheduler;

    public void start() throws Exception {
        if (null == scheduler) {
            scheduler = new Scheduler("Rabbit Channel Manager");
        }
        scheduler.start();

        scheduler.executePeriodically(new Runnable() {
            public void run() {
                // Best effort to remove channels of dead threads.
                try {
                    // copy the keys to avoid ConcurrentModificationException
                    Set<Thread> threads = new HashSet<Thread>(threadByChannel.keySet());
                    for (Thread t : threads) {
                        // A channel whose thread is still alive is left open, however long it has
                        // been idle.
                        if (!t.isAlive()) {
                            Channel ch = threadByChannel.remove(t);
                            if (null != ch) {
                                removeChannel(ch, t);
                            }
                        }
                    }
                } catch (Throwable ignore) {
                    // ignore
                }
            }
        }, cleanDelay, cleanPeriod);
    }

    public void stop() throws Exception {
        try {
            scheduler.stop();
        } catch (Exception e) {
            LOG.warn("Error while stopping scheduler[" + scheduler.getName() + "]", e);
        } finally {
            // The finally block drops the scheduler and destroys all resources even when stopping
            // fails, so a later start builds a fresh scheduler.
            scheduler = null;
            this.destroy();
        }
    }

    public Connection getConnection() {
        return this.connection;
    }

    public Channel getChannel() {
        Channel ch = dedicatedChannel.get();

        if (null != ch && null != Thread.currentThread()) {
            // Re-recording the thread here restores its map entry, so the cleanup task can still
            // find this channel after the thread dies.
            threadByChannel.put(Thread.currentThread(), ch);
        }
        return ch;
    }

    /**
     * Add a new channel bound to the current thread. It will be cleaned if the associated thread
     * is dead.
     * 
     * @param ch
     */
    public void addChannel(Channel ch) {
        this.channels.add(ch);

        if (null != ch && null != Thread.currentThread()) {
            threadByChannel.put(Thread.currentThread(), ch);
        }
        dedicatedChannel.set(ch);
    }

    public void addConnection(Connection conn) {
        this.connection = conn;
    }

    public void removeChannel(Channel channel) {
        AmqpUtils.close(channel);
        this.channels.remove(channel);
        // Clears only the calling thread's map entry and ThreadLocal, so this overload fits a
        // thread removing its own channel.
        threadByChannel.remove(Thread.currentThread());
        dedicatedChannel.remove();
    }

    public void removeChannel(Channel channel, Thread t) {
        AmqpUtils.close(channel);
        this.channels.remove(channel);
        threadByChannel.remove(t);
    }

    public void destroy() {
        List<Channel> cl = new ArrayList<Channel>(channels);
        for (Channel c : cl) {
            // removeChannel runs on the destroying thread and clears only that thread's
            // ThreadLocal; replacing dedicatedChannel at the end discards the stale values of all
            // other threads.
            removeChannel(c);
        }

        channels.clear();
        threadByChannel.clear();

        if (null != connection) {
            AmqpUtils.close(connection);
        }
        connection = null;

        dedicatedChannel = new ThreadLocal<Channel>();
    }

    public List<Channel> getChannels() {
        // Returns a snapshot copy, so callers cannot change the holder's list.
        return new ArrayList<Channel>(channels);
    }

    public long getCleanDelay() {
        return cleanDelay;
    }

    public void setCleanDelay(long cleanDelay) {
        // Read only when start schedules the cleanup task, so it has to be set before start to
        // take effect.
        this.cleanDelay = cleanDelay;
    }
}
