/*
 * A base JMX statistic: it records its name, unit and description, and the time it was created as
 * both its start time and its first sample time. updateSampleTime moves only the last sample time
 * forward, and toString prints every field through appendFiledDescriptions.
 */
package org.seldenia.mq.management;

import javax.management.j2ee.statistics.Statistic;

/**
 * A named statistic with its start and last sample times.
 */
public class StatisticImpl implements Statistic {

    private final String name;
    private final String unit;
    private final String description;
    private long startTime;
    /**
     * Volatile so that a sample time written by updateSampleTime on one thread is seen by readers
     * on other threads; startTime is written only in the constructor.
     */
    private volatile long lastSampleTime;

    public StatisticImpl(String name, String unit, String description) {
        this.name = name;
        this.unit = unit;
        this.description = description;
        this.startTime = System.currentTimeMillis();
        this.lastSampleTime = startTime;
    }

    protected void updateSampleTime() {
        lastSampleTime = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    /**
     * Returns the same buffer, so toString can chain on it. The result looks like "{name:x,
     * unit:ms, startTime:…, lastSampleTime:…, description:…}" once toString adds the braces.
     */
    protected StringBuffer appendFiledDescriptions(StringBuffer source) {
        return source.append("name:").append(name).append(", unit:").append(unit).append(", startTime:")
                .append(startTime).append(", lastSampleTime:").append(lastSampleTime).append(", description:")
                .append(description);
    }

    @Override
    public String toString() {
        return appendFiledDescriptions(new StringBuffer("{")).append("}").toString();
    }
}
