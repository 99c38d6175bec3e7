package org.seldenia.mq.management;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.j2ee.statistics.CountStatistic;

/**
 * CountStatisticImpl is a statistic which has 
 * a designed number in it.
 * 
 */
public class CountStatisticImpl extends StatisticImpl implements CountStatistic {
    
    /**
     * AtomicLong keeps each change to the counter atomic. The sample time is updated in a separate
     * step.
     */
    private AtomicLong counter = new AtomicLong();

    public CountStatisticImpl(String name, String description) {
        this(name, "count", description);
    }

    public CountStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    /**
     * Adds amount to the counter.
     * 
     * @param amount
     */
    public void add(long amount) {
        this.counter.addAndGet(amount);
        updateSampleTime();
    }

    /**
     * Subtracts amount from the counter.
     * 
     * @param amount
     */
    public void subtract(long amount) {
        // A negative amount increases the counter: subtract(-5) adds 5.
        this.counter.addAndGet(-amount);
        updateSampleTime();
    }

    /**
     * Increase 1.
     */
    public void increment() {
        this.counter.incrementAndGet();
        updateSampleTime();
    }

    /**
     * Decrease 1.
     */
    public void decrement() {
        this.counter.decrementAndGet();
        updateSampleTime();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.management.j2ee.statistics.CountStatistic#getPeriod()
     */
    public double getPeriod() {
        /* Getting the counter returns the current value. */
        long c = counter.get();

        /* A period of zero makes no sense. */
        if (0 == c) {
            // With no counts there is no period, so this returns 0 and avoids dividing by zero.
            return 0.0D;
        }

        /* Calculate the period */
        long elapsed = System.currentTimeMillis() - getStartTime();

        // Gives seconds per count. Example: 10,000 ms elapsed with 5 counts gives 10000 / 5000 =
        // 2.0 s.
        return elapsed / (c * 1000D);
    }

    /**
     * @return times per second.
     */
    public double getFrequency() {
        double count = counter.get();
        double time = System.currentTimeMillis() - getStartTime();

        // Gives counts per second. Example: 5 counts over 10,000 ms gives 0.5. If no time has
        // elapsed, the result is Infinity, or NaN when the count is also 0.
        return count * 1000D / time;
    }

    @Override
    protected StringBuffer appendFiledDescriptions(StringBuffer source) {
        // Adds the current counter value to the parent's description.
        return super.appendFiledDescriptions(source).append(", counter:").append(counter.get());
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.management.j2ee.statistics.CountStatistic#getCount()
     */
    public long getCount() {
        return counter.get();
    }
}
