package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Parser;

import java.util.Collections;
import java.util.List;

public final class PutModificationRequest extends
        GeneratedMessageLite<PutModificationRequest, PutModificationRequest.Builder> implements
        PutModificationRequestOrBuilder {
    private PutModificationRequest() {
        modifications_ = emptyProtobufList();
    }
    public static final int MODIFICATIONS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<Modification> modifications_;
    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    @Override
    public List<Modification> getModificationsList() {
        return modifications_;
    }
    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    @Override
    public int getModificationsCount() {
        return modifications_.size();
    }
    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    @Override
    public Modification getModifications(int index) {
        return modifications_.get(index);
    }
    private void ensureModificationsIsMutable() {
        Internal.ProtobufList<Modification> tmp = modifications_;
        if (!tmp.isModifiable()) {
            modifications_ =
                    GeneratedMessageLite.mutableCopy(tmp);
        }
    }

    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    private void addModifications(Modification value) {
        value.getClass();
        ensureModificationsIsMutable();
        modifications_.add(value);
    }
    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    private void addAllModifications(
            Iterable<? extends Modification> values) {
        ensureModificationsIsMutable();
        AbstractMessageLite.addAll(
                values, modifications_);
    }
    /**
     * <code>repeated Modification modifications = 1;</code>
     */
    private void clearModifications() {
        modifications_ = emptyProtobufList();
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
                return new PutModificationRequest();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "modifications_",
                        Modification.class,
                };
                String info =
                        "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<PutModificationRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (PutModificationRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<PutModificationRequest>(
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


    private static final PutModificationRequest DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new PutModificationRequest();
        GeneratedMessageLite.registerDefaultInstance(
                PutModificationRequest.class, DEFAULT_INSTANCE);
    }

    public static PutModificationRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<PutModificationRequest> PARSER;

    public static Parser<PutModificationRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    PutModificationRequest, Builder> implements
            PutModificationRequestOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>repeated Modification modifications = 1;</code>
         */
        @Override
        public List<Modification> getModificationsList() {
            return Collections.unmodifiableList(
                    instance.getModificationsList());
        }
        /**
         * <code>repeated Modification modifications = 1;</code>
         */
        @Override
        public int getModificationsCount() {
            return instance.getModificationsCount();
        }
        /**
         * <code>repeated Modification modifications = 1;</code>
         */
        @Override
        public Modification getModifications(int index) {
            return instance.getModifications(index);
        }
        /**
         * <code>repeated Modification modifications = 1;</code>
         */
        public Builder addModifications(Modification value) {
            copyOnWrite();
            instance.addModifications(value);
            return this;
        }
        /**
         * <code>repeated Modification modifications = 1;</code>
         */
        public Builder addAllModifications(
                Iterable<? extends Modification> values) {
            copyOnWrite();
            instance.addAllModifications(values);
            return this;
        }
        /**
         * <code>repeated Modification modifications = 1;</code>
         */
        public Builder clearModifications() {
            copyOnWrite();
            instance.clearModifications();
            return this;
        }
    }
}
