package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class NewPost extends
        GeneratedMessageLite<NewPost, NewPost.Builder> implements
        NewPostOrBuilder {
    private NewPost() {
        nCode_ = "";
        site_ = "";
        userID_ = "";
        firstUpAt_ = "";
    }
    public static final int NCODE_FIELD_NUMBER = 1;
    private String nCode_;
    /**
     * <code>string nCode = 1;</code>
     */
    @Override
    public String getNCode() {
        return nCode_;
    }
    /**
     * <code>string nCode = 1;</code>
     */
    @Override
    public ByteString
    getNCodeBytes() {
        return ByteString.copyFromUtf8(nCode_);
    }
    /**
     * <code>string nCode = 1;</code>
     */
    private void setNCode(
            String value) {
        value.getClass();
        nCode_ = value;
    }
    /**
     * <code>string nCode = 1;</code>
     */
    private void clearNCode() {

        nCode_ = getDefaultInstance().getNCode();
    }
    /**
     * <code>string nCode = 1;</code>
     */
    private void setNCodeBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        nCode_ = value.toStringUtf8();

    }
    public static final int SITE_FIELD_NUMBER = 2;
    private String site_;
    /**
     * <code>string site = 2;</code>
     */
    @Override
    public String getSite() {
        return site_;
    }
    /**
     * <code>string site = 2;</code>
     */
    @Override
    public ByteString
    getSiteBytes() {
        return ByteString.copyFromUtf8(site_);
    }
    /**
     * <code>string site = 2;</code>
     */
    private void setSite(
            String value) {
        value.getClass();
        site_ = value;
    }
    /**
     * <code>string site = 2;</code>
     */
    private void clearSite() {

        site_ = getDefaultInstance().getSite();
    }
    /**
     * <code>string site = 2;</code>
     */
    private void setSiteBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        site_ = value.toStringUtf8();

    }
    public static final int USERID_FIELD_NUMBER = 3;
    private String userID_;
    /**
     * <code>string userID = 3;</code>
     */
    @Override
    public String getUserID() {
        return userID_;
    }
    /**
     * <code>string userID = 3;</code>
     */
    @Override
    public ByteString
    getUserIDBytes() {
        return ByteString.copyFromUtf8(userID_);
    }
    /**
     * <code>string userID = 3;</code>
     */
    private void setUserID(
            String value) {
        value.getClass();
        userID_ = value;
    }
    /**
     * <code>string userID = 3;</code>
     */
    private void clearUserID() {

        userID_ = getDefaultInstance().getUserID();
    }
    /**
     * <code>string userID = 3;</code>
     */
    private void setUserIDBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        userID_ = value.toStringUtf8();

    }
    public static final int FIRSTUPAT_FIELD_NUMBER = 4;
    private String firstUpAt_;
    /**
     * <code>string FirstUpAt = 4;</code>
     */
    @Override
    public String getFirstUpAt() {
        return firstUpAt_;
    }
    /**
     * <code>string FirstUpAt = 4;</code>
     */
    @Override
    public ByteString
    getFirstUpAtBytes() {
        return ByteString.copyFromUtf8(firstUpAt_);
    }
    /**
     * <code>string FirstUpAt = 4;</code>
     */
    private void setFirstUpAt(
            String value) {
        value.getClass();
        firstUpAt_ = value;
    }
    /**
     * <code>string FirstUpAt = 4;</code>
     */
    private void clearFirstUpAt() {

        firstUpAt_ = getDefaultInstance().getFirstUpAt();
    }
    /**
     * <code>string FirstUpAt = 4;</code>
     */
    private void setFirstUpAtBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        firstUpAt_ = value.toStringUtf8();

    }

    public static NewPost parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static NewPost parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static NewPost parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static NewPost parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static NewPost parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static NewPost parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static NewPost parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static NewPost parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static NewPost parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static NewPost parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static NewPost parseFrom(
            CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static NewPost parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(NewPost prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    NewPost, Builder> implements
            NewPostOrBuilder {
        // Construct using com.ralvevo.naroureader.nrspb.NewPost.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>string nCode = 1;</code>
         */
        @Override
        public String getNCode() {
            return instance.getNCode();
        }
        /**
         * <code>string nCode = 1;</code>
         */
        @Override
        public ByteString
        getNCodeBytes() {
            return instance.getNCodeBytes();
        }
        /**
         * <code>string nCode = 1;</code>
         */
        public Builder setNCode(
                String value) {
            copyOnWrite();
            instance.setNCode(value);
            return this;
        }
        /**
         * <code>string nCode = 1;</code>
         */
        public Builder clearNCode() {
            copyOnWrite();
            instance.clearNCode();
            return this;
        }
        /**
         * <code>string nCode = 1;</code>
         */
        public Builder setNCodeBytes(
                ByteString value) {
            copyOnWrite();
            instance.setNCodeBytes(value);
            return this;
        }

        /**
         * <code>string site = 2;</code>
         */
        @Override
        public String getSite() {
            return instance.getSite();
        }
        /**
         * <code>string site = 2;</code>
         */
        @Override
        public ByteString
        getSiteBytes() {
            return instance.getSiteBytes();
        }
        /**
         * <code>string site = 2;</code>
         */
        public Builder setSite(
                String value) {
            copyOnWrite();
            instance.setSite(value);
            return this;
        }
        /**
         * <code>string site = 2;</code>
         */
        public Builder clearSite() {
            copyOnWrite();
            instance.clearSite();
            return this;
        }
        /**
         * <code>string site = 2;</code>
         */
        public Builder setSiteBytes(
                ByteString value) {
            copyOnWrite();
            instance.setSiteBytes(value);
            return this;
        }

        /**
         * <code>string userID = 3;</code>
         */
        @Override
        public String getUserID() {
            return instance.getUserID();
        }
        /**
         * <code>string userID = 3;</code>
         */
        @Override
        public ByteString
        getUserIDBytes() {
            return instance.getUserIDBytes();
        }
        /**
         * <code>string userID = 3;</code>
         */
        public Builder setUserID(
                String value) {
            copyOnWrite();
            instance.setUserID(value);
            return this;
        }
        /**
         * <code>string userID = 3;</code>
         */
        public Builder clearUserID() {
            copyOnWrite();
            instance.clearUserID();
            return this;
        }
        /**
         * <code>string userID = 3;</code>
         */
        public Builder setUserIDBytes(
                ByteString value) {
            copyOnWrite();
            instance.setUserIDBytes(value);
            return this;
        }

        /**
         * <code>string FirstUpAt = 4;</code>
         */
        @Override
        public String getFirstUpAt() {
            return instance.getFirstUpAt();
        }
        /**
         * <code>string FirstUpAt = 4;</code>
         */
        @Override
        public ByteString
        getFirstUpAtBytes() {
            return instance.getFirstUpAtBytes();
        }
        /**
         * <code>string FirstUpAt = 4;</code>
         */
        public Builder setFirstUpAt(
                String value) {
            copyOnWrite();
            instance.setFirstUpAt(value);
            return this;
        }
        /**
         * <code>string FirstUpAt = 4;</code>
         */
        public Builder clearFirstUpAt() {
            copyOnWrite();
            instance.clearFirstUpAt();
            return this;
        }
        /**
         * <code>string FirstUpAt = 4;</code>
         */
        public Builder setFirstUpAtBytes(
                ByteString value) {
            copyOnWrite();
            instance.setFirstUpAtBytes(value);
            return this;
        }
    }

    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new NewPost();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "nCode_",
                        "site_",
                        "userID_",
                        "firstUpAt_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002"
                                +
                                "\u0208\u0003\u0208\u0004\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<NewPost> parser = PARSER;
                if (parser == null) {
                    synchronized (NewPost.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<NewPost>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final NewPost DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new NewPost();
        GeneratedMessageLite.registerDefaultInstance(
                NewPost.class, DEFAULT_INSTANCE);
    }

    public static NewPost getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<NewPost> PARSER;

    public static Parser<NewPost> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
