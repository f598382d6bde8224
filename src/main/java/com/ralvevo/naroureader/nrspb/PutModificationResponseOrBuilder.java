package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read view shared by PutModificationResponse and its Builder; message reads as "" when unset.
 */
public interface PutModificationResponseOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string message = 1;</code>
     */
    String getMessage();
    /**
     * <code>string message = 1;</code>
     */
    ByteString
    getMessageBytes();
}
