package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class GetCacheEnabledResponse extends
        GeneratedMessageLite<GetCacheEnabledResponse, GetCacheEnabledResponse.Builder> implements
        GetCacheEnabledResponseOrBuilder {
    private GetCacheEnabledResponse() {
    }
    public static final int CACHEENABLED_FIELD_NUMBER = 1;
    private boolean cacheEnabled_;
    /**
     * <code>bool cacheEnabled = 1;</code>
     */
    @Override
    public boolean getCacheEnabled() {
        return cacheEnabled_;
    }
    /**
     * <code>bool cacheEnabled = 1;</code>
     */
    private void setCacheEnabled(boolean value) {

        cacheEnabled_ = value;
    }
    /**
     * <code>bool cacheEnabled = 1;</code>
     */
    private void clearCacheEnabled() {

        cacheEnabled_ = false;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new GetCacheEnabledResponse();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "cacheEnabled_",
                };
                String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0007";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<GetCacheEnabledResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (GetCacheEnabledResponse.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<GetCacheEnabledResponse>(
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


    private static final GetCacheEnabledResponse DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new GetCacheEnabledResponse();
        GeneratedMessageLite.registerDefaultInstance(
                GetCacheEnabledResponse.class, DEFAULT_INSTANCE);
    }

    public static GetCacheEnabledResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<GetCacheEnabledResponse> PARSER;

    public static Parser<GetCacheEnabledResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    GetCacheEnabledResponse, Builder> implements
            GetCacheEnabledResponseOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>bool cacheEnabled = 1;</code>
         */
        @Override
        public boolean getCacheEnabled() {
            return instance.getCacheEnabled();
        }
        /**
         * <code>bool cacheEnabled = 1;</code>
         */
        public Builder setCacheEnabled(boolean value) {
            copyOnWrite();
            instance.setCacheEnabled(value);
            return this;
        }
        /**
         * <code>bool cacheEnabled = 1;</code>
         */
        public Builder clearCacheEnabled() {
            copyOnWrite();
            instance.clearCacheEnabled();
            return this;
        }
    }
}
