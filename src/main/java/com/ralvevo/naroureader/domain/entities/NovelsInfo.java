package com.ralvevo.naroureader.domain.entities;

/**
 * Last update date and novel count for the drawer footer. The instance is reused, so version tells
 * one result from the previous one.
 */
public class NovelsInfo {
    private String updatedAt;
    private int count;
    private long version;

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getVersion() {
        return version;
    }

    public void incrementVersion() {
        ++version;
    }
}
