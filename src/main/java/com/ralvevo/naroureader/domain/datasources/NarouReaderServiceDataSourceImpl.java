/*
 * Wraps the gRPC blocking stub that Proto supplies, building each request with protobuf builders.
 * getModification and newPost pass any StatusRuntimeException to Proto's permission handler and
 * then rethrow it, while user and reportModification let such errors propagate without that step.
 */
package com.ralvevo.naroureader.domain.datasources;

import androidx.core.util.Pair;

import com.google.protobuf.Empty;
import com.ralvevo.naroureader.domain.repositories.Proto;
import com.ralvevo.naroureader.nrspb.GetModificationRequest;
import com.ralvevo.naroureader.nrspb.GetNewPostRequest;
import com.ralvevo.naroureader.nrspb.Modification;
import com.ralvevo.naroureader.nrspb.NarouReaderServiceGrpc;
import com.ralvevo.naroureader.nrspb.NewPostResponse;
import com.ralvevo.naroureader.nrspb.PutModificationRequest;

import io.grpc.StatusRuntimeException;

import java.util.List;

class NarouReaderServiceDataSourceImpl implements NarouReaderServiceDataSource {
  private final Proto proto;

  NarouReaderServiceDataSourceImpl(Proto proto) {
    this.proto = proto;
  }

  /**
   * Asks proto for the stub on every call, so each request uses whatever stub proto returns at
   * that moment.
   */
  private NarouReaderServiceGrpc.NarouReaderServiceBlockingStub stub() {
    return proto.stub();
  }

  @Override
  public String user() {
    return stub().getUser(Empty.newBuilder().build()).getUserID();
  }

  @Override
  public List<Modification> getModification(List<String> ncodes) {
    GetModificationRequest request = GetModificationRequest.newBuilder()
      .addAllNCodes(ncodes)
      .build();
    try {
      return stub()
        .getModification(request)
        .getModificationsList();
    } catch (StatusRuntimeException e) {
      throw handlePermissionError(e);
    }
  }

  @Override
  public Pair newPost(Iterable<String> users, String after) {
    GetNewPostRequest request = GetNewPostRequest.newBuilder()
      .addAllUserIDs(users)
      .setAfter(after)
      .build();

    try {
      NewPostResponse response = stub().getNewPost(request);
      // The pair holds the checked-at value first and the new posts list second; the raw Pair type
      // leaves callers to cast both.
      return new Pair<>(response.getCheckedAt(), response.getNewPostsList());
    } catch (StatusRuntimeException e) {
      throw handlePermissionError(e);
    }
  }

  @Override
  public boolean reportModification(List<Modification> modifications) {
    PutModificationRequest request = PutModificationRequest.newBuilder()
      .addAllModifications(modifications)
      .build();

    // Only a message exactly equal to "ok" counts as success; any other text yields false.
    return "ok".equals(stub().putModification(request).getMessage());
  }

  /**
   * Returns the same exception so a caller can write throw handlePermissionError(e) after proto
   * has handled it.
   */
  private StatusRuntimeException handlePermissionError(StatusRuntimeException e) {
    proto.handlePermissionError(e);
    return e;
  }
}
