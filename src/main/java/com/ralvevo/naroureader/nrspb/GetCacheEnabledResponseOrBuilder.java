package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read view shared by GetCacheEnabledResponse and its Builder.
 */
public interface GetCacheEnabledResponseOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>bool cacheEnabled = 1;</code>
     */
    boolean getCacheEnabled();
}
