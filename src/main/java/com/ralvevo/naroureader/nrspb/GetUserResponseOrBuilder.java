package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Shared by the message and its Builder; userID reads as "" when unset, never null.
 */
public interface GetUserResponseOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string userID = 1;</code>
     * @return The userID.
     */
    String getUserID();
    /**
     * <code>string userID = 1;</code>
     * @return The bytes for userID.
     */
    ByteString
    getUserIDBytes();
}
