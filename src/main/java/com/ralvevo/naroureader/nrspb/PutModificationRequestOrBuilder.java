package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Read view shared by PutModificationRequest and its Builder.
 */
public interface PutModificationRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    List<Modification>
    getModificationsList();
    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    Modification getModifications(int index);
    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    int getModificationsCount();
}
