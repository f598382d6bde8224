package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Read view shared by GetNewPostRequest and its Builder; after reads as "" when unset.
 */
public interface GetNewPostRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>repeated string userIDs = 1;</code>
     */
    List<String>
    getUserIDsList();
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    int getUserIDsCount();
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    String getUserIDs(int index);
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    ByteString
    getUserIDsBytes(int index);

    /**
     * <code>string after = 2;</code>
     */
    String getAfter();
    /**
     * <code>string after = 2;</code>
     */
    ByteString
    getAfterBytes();
}
