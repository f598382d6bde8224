package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read view shared by NewPost and its Builder. Unset strings read as empty, never null; each Bytes
 * getter re-encodes the current string as UTF-8.
 */
public interface NewPostOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string nCode = 1;</code>
     */
    String getNCode();
    /**
     * <code>string nCode = 1;</code>
     */
    ByteString
    getNCodeBytes();

    /**
     * <code>string site = 2;</code>
     */
    String getSite();
    /**
     * <code>string site = 2;</code>
     */
    ByteString
    getSiteBytes();

    /**
     * <code>string userID = 3;</code>
     */
    String getUserID();
    /**
     * <code>string userID = 3;</code>
     */
    ByteString
    getUserIDBytes();

    /**
     * <code>string FirstUpAt = 4;</code>
     */
    String getFirstUpAt();
    /**
     * <code>string FirstUpAt = 4;</code>
     */
    ByteString
    getFirstUpAtBytes();
}
