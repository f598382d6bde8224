package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class NewPostResponse extends
        GeneratedMessageLite<NewPostResponse, NewPostResponse.Builder> implements
        NewPostResponseOrBuilder {
    private NewPostResponse() {
        checkedAt_ = "";
        newPosts_ = emptyProtobufList();
    }
    public static final int CHECKEDAT_FIELD_NUMBER = 1;
    private String checkedAt_;
    /**
     * <code>string checkedAt = 1;</code>
     */
    @Override
    public String getCheckedAt() {
        return checkedAt_;
    }
    /**
     * <code>string checkedAt = 1;</code>
     */
    @Override
    public ByteString
    getCheckedAtBytes() {
        return ByteString.copyFromUtf8(checkedAt_);
    }
    /**
     * <code>string checkedAt = 1;</code>
     */
    private void setCheckedAt(
            String value) {
        value.getClass();
        checkedAt_ = value;
    }
    /**
     * <code>string checkedAt = 1;</code>
     */
    private void clearCheckedAt() {

        checkedAt_ = getDefaultInstance().getCheckedAt();
    }
    /**
     * <code>string checkedAt = 1;</code>
     */
    private void setCheckedAtBytes(
            ByteString value) {
        checkByteStringIsUtf8(value);
        checkedAt_ = value.toStringUtf8();

    }

    public static final int NEWPOSTS_FIELD_NUMBER = 2;
    private Internal.ProtobufList<NewPost> newPosts_;
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    @Override
    public List<NewPost> getNewPostsList() {
        return newPosts_;
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    public List<? extends NewPostOrBuilder>
    getNewPostsOrBuilderList() {
        return newPosts_;
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    @Override
    public int getNewPostsCount() {
        return newPosts_.size();
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    @Override
    public NewPost getNewPosts(int index) {
        return newPosts_.get(index);
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    public NewPostOrBuilder getNewPostsOrBuilder(
            int index) {
        return newPosts_.get(index);
    }
    private void ensureNewPostsIsMutable() {
        Internal.ProtobufList<NewPost> tmp = newPosts_;
        if (!tmp.isModifiable()) {
            newPosts_ =
                    GeneratedMessageLite.mutableCopy(tmp);

        }
    }

    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    private void setNewPosts(
            int index, NewPost value) {
        value.getClass();
        ensureNewPostsIsMutable();
        newPosts_.set(index, value);
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    private void addNewPosts(NewPost value) {
        value.getClass();
        ensureNewPostsIsMutable();
        newPosts_.add(value);
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    private void addNewPosts(
            int index, NewPost value) {
        value.getClass();
        ensureNewPostsIsMutable();
        newPosts_.add(index, value);
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    private void addAllNewPosts(
            Iterable<? extends NewPost> values) {
        ensureNewPostsIsMutable();
        AbstractMessageLite.addAll(
                values, newPosts_);
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    private void clearNewPosts() {
        newPosts_ = emptyProtobufList();
    }
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    private void removeNewPosts(int index) {
        ensureNewPostsIsMutable();
        newPosts_.remove(index);
    }

    public static NewPostResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static NewPostResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static NewPostResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static NewPostResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static NewPostResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static NewPostResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static NewPostResponse parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static NewPostResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static NewPostResponse parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static NewPostResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static NewPostResponse parseFrom(
            CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static NewPostResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(NewPostResponse prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    NewPostResponse, Builder> implements
            NewPostResponseOrBuilder {
        // Construct using com.ralvevo.naroureader.nrspb.NewPostResponse.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>string checkedAt = 1;</code>
         */
        @Override
        public String getCheckedAt() {
            return instance.getCheckedAt();
        }
        /**
         * <code>string checkedAt = 1;</code>
         */
        @Override
        public ByteString
        getCheckedAtBytes() {
            return instance.getCheckedAtBytes();
        }
        /**
         * <code>string checkedAt = 1;</code>
         */
        public Builder setCheckedAt(
                String value) {
            copyOnWrite();
            instance.setCheckedAt(value);
            return this;
        }
        /**
         * <code>string checkedAt = 1;</code>
         */
        public Builder clearCheckedAt() {
            copyOnWrite();
            instance.clearCheckedAt();
            return this;
        }
        /**
         * <code>string checkedAt = 1;</code>
         */
        public Builder setCheckedAtBytes(
                ByteString value) {
            copyOnWrite();
            instance.setCheckedAtBytes(value);
            return this;
        }

        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        @Override
        public List<NewPost> getNewPostsList() {
            return Collections.unmodifiableList(
                    instance.getNewPostsList());
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        @Override
        public int getNewPostsCount() {
            return instance.getNewPostsCount();
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        @Override
        public NewPost getNewPosts(int index) {
            return instance.getNewPosts(index);
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder setNewPosts(
                int index, NewPost value) {
            copyOnWrite();
            instance.setNewPosts(index, value);
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder setNewPosts(
                int index, NewPost.Builder builderForValue) {
            copyOnWrite();
            instance.setNewPosts(index,
                    (NewPost) builderForValue.build());
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder addNewPosts(NewPost value) {
            copyOnWrite();
            instance.addNewPosts(value);
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder addNewPosts(
                int index, NewPost value) {
            copyOnWrite();
            instance.addNewPosts(index, value);
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder addNewPosts(
                NewPost.Builder builderForValue) {
            copyOnWrite();
            instance.addNewPosts(builderForValue.build());
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder addNewPosts(
                int index, NewPost.Builder builderForValue) {
            copyOnWrite();
            instance.addNewPosts(index, (NewPost)
                    builderForValue.build());
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder addAllNewPosts(
                Iterable<? extends NewPost> values) {
            copyOnWrite();
            instance.addAllNewPosts(values);
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder clearNewPosts() {
            copyOnWrite();
            instance.clearNewPosts();
            return this;
        }
        /**
         * <code>repeated NewPost newPosts = 2;</code>
         */
        public Builder removeNewPosts(int index) {
            copyOnWrite();
            instance.removeNewPosts(index);
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new NewPostResponse();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "checkedAt_",
                        "newPosts_",
                        NewPost.class,
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u0208\u0002"
                        +
                                "\u001b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<NewPostResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (NewPostResponse.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<NewPostResponse>(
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


    private static final NewPostResponse DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new NewPostResponse();
        GeneratedMessageLite.registerDefaultInstance(
                NewPostResponse.class, DEFAULT_INSTANCE);
    }

    public static NewPostResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<NewPostResponse> PARSER;

    public static Parser<NewPostResponse> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
