package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;

import java.util.Collections;
import java.util.List;

public final class GetModificationRequest extends
        GeneratedMessageLite<GetModificationRequest, GetModificationRequest.Builder> implements
        GetModificationRequestOrBuilder {
    private GetModificationRequest() {
        nCodes_ = emptyProtobufList();
    }
    public static final int NCODES_FIELD_NUMBER = 1;
    private Internal.ProtobufList<String> nCodes_;
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    @Override
    public List<String> getNCodesList() {
        return nCodes_;
    }
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    @Override
    public int getNCodesCount() {
        return nCodes_.size();
    }
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    @Override
    public String getNCodes(int index) {
        return nCodes_.get(index);
    }
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    @Override
    public ByteString
    getNCodesBytes(int index) {
        return ByteString.copyFromUtf8(
                nCodes_.get(index));
    }
    private void ensureNCodesIsMutable() {
        Internal.ProtobufList<String> tmp = nCodes_;
        if (!tmp.isModifiable()) {
            nCodes_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    private void addNCodes(
            String value) {
        value.getClass();
        ensureNCodesIsMutable();
        nCodes_.add(value);
    }
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    private void addAllNCodes(
            Iterable<String> values) {
        ensureNCodesIsMutable();
        AbstractMessageLite.addAll(
                values, nCodes_);
    }
    /**
     * <code>repeated string NCodes = 1;</code>
     */
    private void clearNCodes() {
        nCodes_ = emptyProtobufList();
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
                return new GetModificationRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "nCodes_",
                };
                String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u021a";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<GetModificationRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (GetModificationRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<GetModificationRequest>(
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


    private static final GetModificationRequest DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new GetModificationRequest();
        GeneratedMessageLite.registerDefaultInstance(
                GetModificationRequest.class, DEFAULT_INSTANCE);
    }

    public static GetModificationRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<GetModificationRequest> PARSER;

    public static Parser<GetModificationRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    GetModificationRequest, Builder> implements
            GetModificationRequestOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>repeated string NCodes = 1;</code>
         */
        @Override
        public List<String>
        getNCodesList() {
            return Collections.unmodifiableList(
                    instance.getNCodesList());
        }
        /**
         * <code>repeated string NCodes = 1;</code>
         */
        @Override
        public int getNCodesCount() {
            return instance.getNCodesCount();
        }
        /**
         * <code>repeated string NCodes = 1;</code>
         */
        @Override
        public String getNCodes(int index) {
            return instance.getNCodes(index);
        }
        /**
         * <code>repeated string NCodes = 1;</code>
         */
        @Override
        public ByteString
        getNCodesBytes(int index) {
            return instance.getNCodesBytes(index);
        }
        /**
         * <code>repeated string NCodes = 1;</code>
         */
        public Builder addNCodes(
                String value) {
            copyOnWrite();
            instance.addNCodes(value);
            return this;
        }
        /**
         * <code>repeated string NCodes = 1;</code>
         */
        public Builder addAllNCodes(
                Iterable<String> values) {
            copyOnWrite();
            instance.addAllNCodes(values);
            return this;
        }
        /**
         * <code>repeated string NCodes = 1;</code>
         */
        public Builder clearNCodes() {
            copyOnWrite();
            instance.clearNCodes();
            return this;
        }
    }
}
