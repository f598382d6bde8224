package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class GetUserResponse extends
        GeneratedMessageLite<GetUserResponse, GetUserResponse.Builder> implements
        GetUserResponseOrBuilder {
    private GetUserResponse() {
        userID_ = "";
    }
    public static final int USERID_FIELD_NUMBER = 1;
    private String userID_;
    /**
     * <code>string userID = 1;</code>
     */
    @Override
    public String getUserID() {
        return userID_;
    }
    /**
     * <code>string userID = 1;</code>
     */
    @Override
    public ByteString
    getUserIDBytes() {
        return ByteString.copyFromUtf8(userID_);
    }
    /**
     * <code>string userID = 1;</code>
     * @param value The userID to set.
     */
    private void setUserID(
            String value) {
        value.getClass();

        userID_ = value;
    }
    /**
     * <code>string userID = 1;</code>
     */
    private void clearUserID() {

        userID_ = getDefaultInstance().getUserID();
    }
    /**
     * <code>string userID = 1;</code>
     * @param value The bytes for userID to set.
     */
    private void setUserIDBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        userID_ = value.toStringUtf8();

    }

    public static GetUserResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static GetUserResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static GetUserResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static GetUserResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static GetUserResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static GetUserResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static GetUserResponse parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static GetUserResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static GetUserResponse parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static GetUserResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static GetUserResponse parseFrom(
            CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static GetUserResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(GetUserResponse prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new GetUserResponse();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "userID_",
                };
                String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<GetUserResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (GetUserResponse.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<GetUserResponse>(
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
            case SET_MEMOIZED_IS_INITIALIZED:{
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final GetUserResponse DEFAULT_INSTANCE;
    static {
        GetUserResponse defaultInstance = new GetUserResponse();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                GetUserResponse.class, defaultInstance);
    }

    public static GetUserResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<GetUserResponse> PARSER;

    public static com.google.protobuf.Parser<GetUserResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    GetUserResponse, Builder> implements
            GetUserResponseOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>string userID = 1;</code>
         */
        @Override
        public String getUserID() {
            return instance.getUserID();
        }
        /**
         * <code>string userID = 1;</code>
         */
        @Override
        public ByteString
        getUserIDBytes() {
            return instance.getUserIDBytes();
        }
        /**
         * <code>string userID = 1;</code>
         * @param value The userID to set.
         * @return This builder for chaining.
         */
        public Builder setUserID(
                String value) {
            copyOnWrite();
            instance.setUserID(value);
            return this;
        }
        /**
         * <code>string userID = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearUserID() {
            copyOnWrite();
            instance.clearUserID();
            return this;
        }
        /**
         * <code>string userID = 1;</code>
         * @param value The bytes for userID to set.
         * @return This builder for chaining.
         */
        public Builder setUserIDBytes(
                ByteString value) {
            copyOnWrite();
            instance.setUserIDBytes(value);
            return this;
        }
    }

}
