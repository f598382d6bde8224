package com.ralvevo.naroureader;

import java.util.Objects;

/**
 * Progress of one update run, in cost units of the update queue.
 */
public class UpdateStatus {
    private long current;
    private long total;
    private long updateCount;
    private long newCount;
    private boolean cancelled;
    private boolean error;
    /**
     * String resource id of the running task; 0 means none.
     */
    private int currentTask;
    private String currentNovelTitle;

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(long updateCount) {
        this.updateCount = updateCount;
    }

    public long getNewCount() {
        return newCount;
    }

    public void setNewCount(long newCount) {
        this.newCount = newCount;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public int getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(int currentTask) {
        this.currentTask = currentTask;
    }

    public String getCurrentNovelTitle() {
        return currentNovelTitle;
    }

    public void setCurrentNovelTitle(String currentNovelTitle) {
        this.currentNovelTitle = currentNovelTitle;
    }

    /**
     * Percentage of current in total, 0 while total is 0, at most 100.
     */
    public int getProgress() {
        return percentOf(current);
    }

    /**
     * True when the notification would change: another percentage, title or task.
     */
    public boolean needNotify(long progress, String title, int resId) {
        return percentOf(progress) != getProgress()
                || !Objects.equals(title, currentNovelTitle)
                || resId != currentTask;
    }

    private int percentOf(long value) {
        return 0 == total ? 0 : (int) Math.min(100, value * 100 / total);
    }
}
