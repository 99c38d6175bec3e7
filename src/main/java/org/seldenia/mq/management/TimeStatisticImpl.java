package org.seldenia.mq.management;

/**
 * Keeps count, minimum, maximum and total of the recorded times. The fields are plain longs
 * changed without locking, so sharing one instance across threads needs outside synchronization.
 */
public class TimeStatisticImpl extends StatisticImpl {
    private long count;

    private long minTime;

    private long maxTime;

    private long totalTime;

    public TimeStatisticImpl(String name, String description) {
        this(name, "time analyser", description);
    }

    public TimeStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    /**
     * Add a time into the statistic
     * 
     * @param time value of the input
     */
    public void addTime(long time) {

        count++;
        totalTime += time;

        // maxTime starts at 0, so if every sample is negative the maximum stays 0.
        if (time > maxTime) {
            maxTime = time;
        }

        /* The first sample sets the minimum. */
        if (1 == count || time < minTime) {
            minTime = time;
        }
        updateSampleTime();
    }

    /**
     * @return the average time per sample
     */
    public double getAverageTime() {
        // With no samples this returns 0 instead of dividing by zero.
        if (0 == count) {
            return 0.0;
        }
        double tt = totalTime;
        return tt / count;
    }

    /**
     * Returns the average excluding the maximum and minimum values.
     * 
     * @return the average excluding the maximum and minimum values.
     */
    public double getAverageTimeExcludeMinMaxTime() {
        /*
         * The average should be calculated using at least 3 samples.
         */
        if (2 >= count) {
            return 0.0;
        }

        // Example: samples 10, 20 and 60 give (90 - 10 - 60) / 1 = 20.
        double d = totalTime - minTime - maxTime;

        return d / (count - 2);
    }

    /**
     * @return the average operations per second
     */
    public double getAveragePerSecond() {
        double averageTime = getAverageTime();
        if (averageTime == 0){
            return 0.0;
        }
        // Treats times as milliseconds. An average of 250 gives 4 per second.
        return 1000 / averageTime;
    }

    /**
     * @return the average operations per second excluding min and max
     */
    public double getAveragePerSecondExcludeMinMax() {
        double average = getAverageTimeExcludeMinMaxTime();
        if (average == 0.0D) {
            return 0.0D;
        }

        return 1000 / average;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.seldenia.mq.management.StatisticImpl#appendFiledDescriptions(java.lang.StringBuffer)
     */
    @Override
    protected StringBuffer appendFiledDescriptions(StringBuffer source) {

        // Building the text computes every derived average on each call.
        return super.appendFiledDescriptions(source).append(", count:").append(count)
                    .append(", minTime:").append(minTime).append(", maxTime:").append(maxTime)
                    .append(", totalTime:").append(totalTime)
                    .append(", averageTime:").append(getAverageTime())
                    .append(", averageTimeExcludeMinMaxTime:").append(getAverageTimeExcludeMinMaxTime())
                    .append(", averagePerSecond():").append(getAveragePerSecond())
                    .append(", averagePerSecondExcludeMinMaxTime:").append(getAveragePerSecondExcludeMinMax());
    }

    /**
     * @return the count
     */
    public long getCount() {
        return count;
    }

    /**
     * @return the minTime
     */
    public long getMinTime() {
        return minTime;
    }

    /**
     * @return the maxTime
     */
    public long getMaxTime() {
        return maxTime;
    }

    /**
     * @return the totalTime
     */
    public long getTotalTime() {
        return totalTime;
    }

}
