// Stands in for the media engine's decoder buffer base: a reusable unit of work with an index.
package com.lanlano.buffer;

public abstract class BaseTask {
    public int index;
    public int flags;

    public BaseTask() {
    }

    public BaseTask(int index, int flags) {
        this.index = index;
        this.flags = flags;
    }
}
