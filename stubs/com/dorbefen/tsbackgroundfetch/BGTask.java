// Stand-in for the background-fetch library's task.
package com.dorbefen.tsbackgroundfetch;

public class BGTask {
    private final String taskId;
    private final boolean timedOut;

    public BGTask(String taskId, boolean timedOut) {
        this.taskId = taskId;
        this.timedOut = timedOut;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean getTimedOut() {
        return timedOut;
    }
}
