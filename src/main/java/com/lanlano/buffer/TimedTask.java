/*
 * Adds a start time and an ended flag to a task; reset zeroes both along with the index, and
 * subclasses must supply release.
 */
package com.lanlano.buffer;

public abstract class TimedTask extends BaseTask {
    public long startTime;

    public boolean ended;

    public abstract void release();

    public void reset() {
        this.index = 0;
        this.startTime = 0L;
        this.ended = false;
    }

    public TimedTask() {
        super(0, 0);
    }

    public TimedTask(int ignored) {}
}
