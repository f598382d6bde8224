package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Modification extends
        GeneratedMessageLite<Modification, Modification.Builder> implements
        ModificationOrBuilder {
    private Modification() {
        nCode_ = "";
        site_ = "";
        state_ = "";
        modifiedAt_ = "";
        updatedAt_ = "";
    }
    public static final int NCODE_FIELD_NUMBER = 1;
    private String nCode_;
    /**
     * <code>string NCode = 1;</code>
     * @return The nCode.
     */
    @Override
    public String getNCode() {
        return nCode_;
    }
    /**
     * <code>string NCode = 1;</code>
     * @return The bytes for nCode.
     */
    @Override
    public ByteString
    getNCodeBytes() {
        return ByteString.copyFromUtf8(nCode_);
    }
    /**
     * <code>string NCode = 1;</code>
     * @param value The nCode to set.
     */
    private void setNCode(
            String value) {
        value.getClass();

        nCode_ = value;
    }
    /**
     * <code>string NCode = 1;</code>
     */
    private void clearNCode() {

        nCode_ = getDefaultInstance().getNCode();
    }
    /**
     * <code>string NCode = 1;</code>
     * @param value The bytes for nCode to set.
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
     * @return The site.
     */
    @Override
    public String getSite() {
        return site_;
    }
    /**
     * <code>string site = 2;</code>
     * @return The bytes for site.
     */
    @Override
    public ByteString
    getSiteBytes() {
        return ByteString.copyFromUtf8(site_);
    }
    /**
     * <code>string site = 2;</code>
     * @param value The site to set.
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
     * @param value The bytes for site to set.
     */
    private void setSiteBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        site_ = value.toStringUtf8();

    }

    public static final int STATE_FIELD_NUMBER = 3;
    private String state_;
    /**
     * <code>string state = 3;</code>
     * @return The state.
     */
    @Override
    public String getState() {
        return state_;
    }
    /**
     * <code>string state = 3;</code>
     * @return The bytes for state.
     */
    @Override
    public ByteString
    getStateBytes() {
        return ByteString.copyFromUtf8(state_);
    }
    /**
     * <code>string state = 3;</code>
     * @param value The state to set.
     */
    private void setState(
            String value) {
        value.getClass();

        state_ = value;
    }
    /**
     * <code>string state = 3;</code>
     */
    private void clearState() {

        state_ = getDefaultInstance().getState();
    }
    /**
     * <code>string state = 3;</code>
     * @param value The bytes for state to set.
     */
    private void setStateBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        state_ = value.toStringUtf8();

    }

    public static final int MODIFIEDAT_FIELD_NUMBER = 4;
    private String modifiedAt_;
    /**
     * <code>string modifiedAt = 4;</code>
     * @return The modifiedAt.
     */
    @Override
    public String getModifiedAt() {
        return modifiedAt_;
    }
    /**
     * <code>string modifiedAt = 4;</code>
     * @return The bytes for modifiedAt.
     */
    @Override
    public ByteString
    getModifiedAtBytes() {
        return ByteString.copyFromUtf8(modifiedAt_);
    }
    /**
     * <code>string modifiedAt = 4;</code>
     * @param value The modifiedAt to set.
     */
    private void setModifiedAt(
            String value) {
        value.getClass();

        modifiedAt_ = value;
    }
    /**
     * <code>string modifiedAt = 4;</code>
     */
    private void clearModifiedAt() {

        modifiedAt_ = getDefaultInstance().getModifiedAt();
    }
    /**
     * <code>string modifiedAt = 4;</code>
     * @param value The bytes for modifiedAt to set.
     */
    private void setModifiedAtBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        modifiedAt_ = value.toStringUtf8();

    }

    public static final int UPDATEDAT_FIELD_NUMBER = 5;
    private String updatedAt_;
    /**
     * <code>string updatedAt = 5;</code>
     * @return The updatedAt.
     */
    @Override
    public String getUpdatedAt() {
        return updatedAt_;
    }
    /**
     * <code>string updatedAt = 5;</code>
     * @return The bytes for updatedAt.
     */
    @Override
    public ByteString
    getUpdatedAtBytes() {
        return ByteString.copyFromUtf8(updatedAt_);
    }
    /**
     * <code>string updatedAt = 5;</code>
     * @param value The updatedAt to set.
     */
    private void setUpdatedAt(
            String value) {
        value.getClass();

        updatedAt_ = value;
    }
    /**
     * <code>string updatedAt = 5;</code>
     */
    private void clearUpdatedAt() {

        updatedAt_ = getDefaultInstance().getUpdatedAt();
    }
    /**
     * <code>string updatedAt = 5;</code>
     * @param value The bytes for updatedAt to set.
     */
    private void setUpdatedAtBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        updatedAt_ = value.toStringUtf8();

    }

    public static Modification parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Modification parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Modification parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Modification parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Modification parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Modification parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Modification parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Modification parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Modification parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Modification parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Modification parseFrom(
            CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Modification parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Modification prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Modification();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "nCode_",
                        "site_",
                        "state_",
                        "modifiedAt_",
                        "updatedAt_",
                };
                String info =
                        "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u0208" +
                                "\u0002\u0208\u0003\u0208\u0004\u0208\u0005\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<Modification> parser = PARSER;
                if (parser == null) {
                    synchronized (Modification.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Modification>(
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


    private static final Modification DEFAULT_INSTANCE;
    static {
        Modification defaultInstance = new Modification();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                Modification.class, defaultInstance);
    }

    public static Modification getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Modification> PARSER;

    public static com.google.protobuf.Parser<Modification> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Modification, Builder> implements
            ModificationOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>string NCode = 1;</code>
         * @return The nCode.
         */
        @Override
        public String getNCode() {
            return instance.getNCode();
        }
        /**
         * <code>string NCode = 1;</code>
         * @return The bytes for nCode.
         */
        @Override
        public ByteString
        getNCodeBytes() {
            return instance.getNCodeBytes();
        }
        /**
         * <code>string NCode = 1;</code>
         * @param value The nCode to set.
         * @return This builder for chaining.
         */
        public Builder setNCode(
                String value) {
            copyOnWrite();
            instance.setNCode(value);
            return this;
        }
        /**
         * <code>string NCode = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearNCode() {
            copyOnWrite();
            instance.clearNCode();
            return this;
        }
        /**
         * <code>string NCode = 1;</code>
         * @param value The bytes for nCode to set.
         * @return This builder for chaining.
         */
        public Builder setNCodeBytes(
                ByteString value) {
            copyOnWrite();
            instance.setNCodeBytes(value);
            return this;
        }

        /**
         * <code>string site = 2;</code>
         * @return The site.
         */
        @Override
        public String getSite() {
            return instance.getSite();
        }
        /**
         * <code>string site = 2;</code>
         * @return The bytes for site.
         */
        @Override
        public ByteString
        getSiteBytes() {
            return instance.getSiteBytes();
        }
        /**
         * <code>string site = 2;</code>
         * @param value The site to set.
         * @return This builder for chaining.
         */
        public Builder setSite(
                String value) {
            copyOnWrite();
            instance.setSite(value);
            return this;
        }
        /**
         * <code>string site = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearSite() {
            copyOnWrite();
            instance.clearSite();
            return this;
        }
        /**
         * <code>string site = 2;</code>
         * @param value The bytes for site to set.
         * @return This builder for chaining.
         */
        public Builder setSiteBytes(
                ByteString value) {
            copyOnWrite();
            instance.setSiteBytes(value);
            return this;
        }

        /**
         * <code>string state = 3;</code>
         * @return The state.
         */
        @Override
        public String getState() {
            return instance.getState();
        }
        /**
         * <code>string state = 3;</code>
         * @return The bytes for state.
         */
        @Override
        public ByteString
        getStateBytes() {
            return instance.getStateBytes();
        }
        /**
         * <code>string state = 3;</code>
         * @param value The state to set.
         * @return This builder for chaining.
         */
        public Builder setState(
                String value) {
            copyOnWrite();
            instance.setState(value);
            return this;
        }
        /**
         * <code>string state = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearState() {
            copyOnWrite();
            instance.clearState();
            return this;
        }
        /**
         * <code>string state = 3;</code>
         * @param value The bytes for state to set.
         * @return This builder for chaining.
         */
        public Builder setStateBytes(
                ByteString value) {
            copyOnWrite();
            instance.setStateBytes(value);
            return this;
        }

        /**
         * <code>string modifiedAt = 4;</code>
         * @return The modifiedAt.
         */
        @Override
        public String getModifiedAt() {
            return instance.getModifiedAt();
        }
        /**
         * <code>string modifiedAt = 4;</code>
         * @return The bytes for modifiedAt.
         */
        @Override
        public ByteString
        getModifiedAtBytes() {
            return instance.getModifiedAtBytes();
        }
        /**
         * <code>string modifiedAt = 4;</code>
         * @param value The modifiedAt to set.
         * @return This builder for chaining.
         */
        public Builder setModifiedAt(
                String value) {
            copyOnWrite();
            instance.setModifiedAt(value);
            return this;
        }
        /**
         * <code>string modifiedAt = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearModifiedAt() {
            copyOnWrite();
            instance.clearModifiedAt();
            return this;
        }
        /**
         * <code>string modifiedAt = 4;</code>
         * @param value The bytes for modifiedAt to set.
         * @return This builder for chaining.
         */
        public Builder setModifiedAtBytes(
                ByteString value) {
            copyOnWrite();
            instance.setModifiedAtBytes(value);
            return this;
        }

        /**
         * <code>string updatedAt = 5;</code>
         * @return The updatedAt.
         */
        @Override
        public String getUpdatedAt() {
            return instance.getUpdatedAt();
        }
        /**
         * <code>string updatedAt = 5;</code>
         * @return The bytes for updatedAt.
         */
        @Override
        public ByteString
        getUpdatedAtBytes() {
            return instance.getUpdatedAtBytes();
        }
        /**
         * <code>string updatedAt = 5;</code>
         * @param value The updatedAt to set.
         * @return This builder for chaining.
         */
        public Builder setUpdatedAt(
                String value) {
            copyOnWrite();
            instance.setUpdatedAt(value);
            return this;
        }
        /**
         * <code>string updatedAt = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearUpdatedAt() {
            copyOnWrite();
            instance.clearUpdatedAt();
            return this;
        }
        /**
         * <code>string updatedAt = 5;</code>
         * @param value The bytes for updatedAt to set.
         * @return This builder for chaining.
         */
        public Builder setUpdatedAtBytes(
                ByteString value) {
            copyOnWrite();
            instance.setUpdatedAtBytes(value);
            return this;
        }
    }

}
