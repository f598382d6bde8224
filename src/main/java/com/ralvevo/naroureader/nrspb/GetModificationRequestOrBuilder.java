package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Read view shared by GetModificationRequest and its Builder.
 */
public interface GetModificationRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>repeated string NCodes = 1;</code>
     */
    List<String>
    getNCodesList();
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    int getNCodesCount();
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    String getNCodes(int index);
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    ByteString
    getNCodesBytes(int index);
}
