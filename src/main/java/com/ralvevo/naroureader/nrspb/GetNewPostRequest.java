package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;

import java.util.Collections;
import java.util.List;

public final class GetNewPostRequest extends
        GeneratedMessageLite<GetNewPostRequest, GetNewPostRequest.Builder> implements
        GetNewPostRequestOrBuilder {
    private GetNewPostRequest() {
        userIDs_ = emptyProtobufList();
        after_ = "";
    }
    public static final int USERIDS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<String> userIDs_;
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    @Override
    public List<String> getUserIDsList() {
        return userIDs_;
    }
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    @Override
    public int getUserIDsCount() {
        return userIDs_.size();
    }
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    @Override
    public String getUserIDs(int index) {
        return userIDs_.get(index);
    }
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    @Override
    public ByteString
    getUserIDsBytes(int index) {
        return ByteString.copyFromUtf8(
                userIDs_.get(index));
    }
    private void ensureUserIDsIsMutable() {
        Internal.ProtobufList<String> tmp = userIDs_;
        if (!tmp.isModifiable()) {
            userIDs_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    private void addUserIDs(
            String value) {
        value.getClass();
        ensureUserIDsIsMutable();
        userIDs_.add(value);
    }
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    private void addAllUserIDs(
            Iterable<String> values) {
        ensureUserIDsIsMutable();
        AbstractMessageLite.addAll(
                values, userIDs_);
    }
    /**
     * <code>repeated string userIDs = 1;</code>
     */
    private void clearUserIDs() {
        userIDs_ = emptyProtobufList();
    }

    public static final int AFTER_FIELD_NUMBER = 2;
    private String after_;
    /**
     * <code>string after = 2;</code>
     */
    @Override
    public String getAfter() {
        return after_;
    }
    /**
     * <code>string after = 2;</code>
     */
    @Override
    public ByteString
    getAfterBytes() {
        return ByteString.copyFromUtf8(after_);
    }
    /**
     * <code>string after = 2;</code>
     */
    private void setAfter(
            String value) {
        value.getClass();
        after_ = value;
    }
    /**
     * <code>string after = 2;</code>
     */
    private void clearAfter() {

        after_ = getDefaultInstance().getAfter();
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new GetNewPostRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "userIDs_",
                        "after_",
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u021a\u0002"
                        +
                                "\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<GetNewPostRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (GetNewPostRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<GetNewPostRequest>(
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


    private static final GetNewPostRequest DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new GetNewPostRequest();
        GeneratedMessageLite.registerDefaultInstance(
                GetNewPostRequest.class, DEFAULT_INSTANCE);
    }

    public static GetNewPostRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<GetNewPostRequest> PARSER;

    public static Parser<GetNewPostRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    GetNewPostRequest, Builder> implements
            GetNewPostRequestOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>repeated string userIDs = 1;</code>
         */
        @Override
        public List<String>
        getUserIDsList() {
            return Collections.unmodifiableList(
                    instance.getUserIDsList());
        }
        /**
         * <code>repeated string userIDs = 1;</code>
         */
        @Override
        public int getUserIDsCount() {
            return instance.getUserIDsCount();
        }
        /**
         * <code>repeated string userIDs = 1;</code>
         */
        @Override
        public String getUserIDs(int index) {
            return instance.getUserIDs(index);
        }
        /**
         * <code>repeated string userIDs = 1;</code>
         */
        @Override
        public ByteString
        getUserIDsBytes(int index) {
            return instance.getUserIDsBytes(index);
        }
        /**
         * <code>repeated string userIDs = 1;</code>
         */
        public Builder addUserIDs(
                String value) {
            copyOnWrite();
            instance.addUserIDs(value);
            return this;
        }
        /**
         * <code>repeated string userIDs = 1;</code>
         */
        public Builder addAllUserIDs(
                Iterable<String> values) {
            copyOnWrite();
            instance.addAllUserIDs(values);
            return this;
        }
        /**
         * <code>repeated string userIDs = 1;</code>
         */
        public Builder clearUserIDs() {
            copyOnWrite();
            instance.clearUserIDs();
            return this;
        }

        /**
         * <code>string after = 2;</code>
         */
        @Override
        public String getAfter() {
            return instance.getAfter();
        }
        /**
         * <code>string after = 2;</code>
         */
        @Override
        public ByteString
        getAfterBytes() {
            return instance.getAfterBytes();
        }
        /**
         * <code>string after = 2;</code>
         */
        public Builder setAfter(
                String value) {
            copyOnWrite();
            instance.setAfter(value);
            return this;
        }
        /**
         * <code>string after = 2;</code>
         */
        public Builder clearAfter() {
            copyOnWrite();
            instance.clearAfter();
            return this;
        }
    }
}
