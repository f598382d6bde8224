package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Read view shared by NewPostResponse and its Builder. An empty response lists no posts;
 * getNewPosts throws for an index outside zero to count minus one.
 */
public interface NewPostResponseOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string checkedAt = 1;</code>
     */
    String getCheckedAt();
    /**
     * <code>string checkedAt = 1;</code>
     */
    ByteString
    getCheckedAtBytes();

    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    List<NewPost> 
        getNewPostsList();
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    NewPost getNewPosts(int index);
    /**
     * <code>repeated NewPost newPosts = 2;</code>
     */
    int getNewPostsCount();
}
