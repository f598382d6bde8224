package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read view shared by Modification and its Builder. All five fields read as "" when unset and
 * never null, since the setters throw NullPointerException on null. Byte setters reject non-UTF-8
 * input. Byte getters re-encode the string as UTF-8 on each call.
 */
public interface ModificationOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string NCode = 1;</code>
     * @return The nCode.
     */
    String getNCode();
    /**
     * <code>string NCode = 1;</code>
     * @return The bytes for nCode.
     */
    ByteString
    getNCodeBytes();

    /**
     * <code>string site = 2;</code>
     * @return The site.
     */
    String getSite();
    /**
     * <code>string site = 2;</code>
     * @return The bytes for site.
     */
    ByteString
    getSiteBytes();

    /**
     * <code>string state = 3;</code>
     * @return The state.
     */
    String getState();
    /**
     * <code>string state = 3;</code>
     * @return The bytes for state.
     */
    ByteString
    getStateBytes();

    /**
     * <code>string modifiedAt = 4;</code>
     * @return The modifiedAt.
     */
    String getModifiedAt();
    /**
     * <code>string modifiedAt = 4;</code>
     * @return The bytes for modifiedAt.
     */
    ByteString
    getModifiedAtBytes();

    /**
     * <code>string updatedAt = 5;</code>
     * @return The updatedAt.
     */
    String getUpdatedAt();
    /**
     * <code>string updatedAt = 5;</code>
     * @return The bytes for updatedAt.
     */
    ByteString
    getUpdatedAtBytes();
}
