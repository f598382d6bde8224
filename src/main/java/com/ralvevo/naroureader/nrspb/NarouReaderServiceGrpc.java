/*
 * Declares the client and server bindings for the gRPC service nrspb.NarouReaderService, which has
 * five unary methods whose messages are serialized with protobuf-lite marshallers. Each method has
 * a MethodDescriptor that is built on first use and then cached. The three client stub styles
 * (async, blocking, future) hand those descriptors to a Channel. On the server side, bindService
 * pairs each descriptor with a MethodHandlers object, which routes an incoming call by integer id
 * to the matching overridable method on the service implementation. All the lazy fields share one
 * lock, the class object, so adding an RPC means editing every one of these pieces in step.
 */
package com.ralvevo.naroureader.nrspb;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

/**
 * Only a holder for static members and nested types, so it is final and cannot be instantiated.
 */
public final class NarouReaderServiceGrpc {

  private NarouReaderServiceGrpc() {}

  /**
   * The descriptor getters below repeat this name as a string literal instead of referencing the
   * constant, so a rename must update every copy. The service descriptor built from this name
   * holds methods whose full names start with it.
   */
  public static final String SERVICE_NAME = "nrspb.NarouReaderService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.ralvevo.naroureader.nrspb.GetUserResponse> getGetUserMethod;

  /**
   * Double-checked lazy initialization. The fast path is a single volatile read once the field is
   * set; the first callers synchronize on the class object and exactly one of them builds the
   * descriptor.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.ralvevo.naroureader.nrspb.GetUserResponse> getGetUserMethod() {
    // A local copy, so the volatile field is read only once on the fast path and the value
    // returned is the one that was tested.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, com.ralvevo.naroureader.nrspb.GetUserResponse> getGetUserMethod;
    // First check, without the lock. Once the field is non-null, no call ever takes the lock
    // again.
    if ((getGetUserMethod = NarouReaderServiceGrpc.getGetUserMethod) == null) {
      synchronized (NarouReaderServiceGrpc.class) {
        // Second check, under the lock. Another thread may have built and stored the descriptor
        // between the first check and acquiring the lock, and without this check a second,
        // different instance would overwrite it.
        if ((getGetUserMethod = NarouReaderServiceGrpc.getGetUserMethod) == null) {
          // Writes the local and the volatile field in one expression. The descriptor is complete
          // before the volatile write, which makes it safe to read without the lock.
          NarouReaderServiceGrpc.getGetUserMethod = getGetUserMethod = 
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, com.ralvevo.naroureader.nrspb.GetUserResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "nrspb.NarouReaderService", "GetUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.GetUserResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    // Returns the local rather than rereading the field, which saves a second volatile read.
    return getGetUserMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.GetModificationRequest,
      com.ralvevo.naroureader.nrspb.GetModificationResponse> getGetModificationMethod;

  /**
   * Same lazy, lock-guarded pattern as getGetUserMethod. The wire name is
   * nrspb.NarouReaderService/GetModification, with typed request and response messages.
   */
  public static io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.GetModificationRequest,
      com.ralvevo.naroureader.nrspb.GetModificationResponse> getGetModificationMethod() {
    io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.GetModificationRequest, com.ralvevo.naroureader.nrspb.GetModificationResponse> getGetModificationMethod;
    if ((getGetModificationMethod = NarouReaderServiceGrpc.getGetModificationMethod) == null) {
      synchronized (NarouReaderServiceGrpc.class) {
        if ((getGetModificationMethod = NarouReaderServiceGrpc.getGetModificationMethod) == null) {
          NarouReaderServiceGrpc.getGetModificationMethod = getGetModificationMethod = 
              io.grpc.MethodDescriptor.<com.ralvevo.naroureader.nrspb.GetModificationRequest, com.ralvevo.naroureader.nrspb.GetModificationResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "nrspb.NarouReaderService", "GetModification"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.GetModificationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.GetModificationResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetModificationMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.GetNewPostRequest,
      com.ralvevo.naroureader.nrspb.NewPostResponse> getGetNewPostMethod;

  /**
   * Same pattern. The request type GetNewPostRequest pairs with the response type NewPostResponse,
   * whose name does not share the Get prefix. The generic types here and in the stubs must agree.
   */
  public static io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.GetNewPostRequest,
      com.ralvevo.naroureader.nrspb.NewPostResponse> getGetNewPostMethod() {
    io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.GetNewPostRequest, com.ralvevo.naroureader.nrspb.NewPostResponse> getGetNewPostMethod;
    if ((getGetNewPostMethod = NarouReaderServiceGrpc.getGetNewPostMethod) == null) {
      synchronized (NarouReaderServiceGrpc.class) {
        if ((getGetNewPostMethod = NarouReaderServiceGrpc.getGetNewPostMethod) == null) {
          NarouReaderServiceGrpc.getGetNewPostMethod = getGetNewPostMethod = 
              io.grpc.MethodDescriptor.<com.ralvevo.naroureader.nrspb.GetNewPostRequest, com.ralvevo.naroureader.nrspb.NewPostResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "nrspb.NarouReaderService", "GetNewPost"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.GetNewPostRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.NewPostResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetNewPostMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.PutModificationRequest,
      com.ralvevo.naroureader.nrspb.PutModificationResponse> getPutModificationMethod;

  /**
   * Same pattern, for the PutModification method.
   */
  public static io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.PutModificationRequest,
      com.ralvevo.naroureader.nrspb.PutModificationResponse> getPutModificationMethod() {
    io.grpc.MethodDescriptor<com.ralvevo.naroureader.nrspb.PutModificationRequest, com.ralvevo.naroureader.nrspb.PutModificationResponse> getPutModificationMethod;
    if ((getPutModificationMethod = NarouReaderServiceGrpc.getPutModificationMethod) == null) {
      synchronized (NarouReaderServiceGrpc.class) {
        if ((getPutModificationMethod = NarouReaderServiceGrpc.getPutModificationMethod) == null) {
          NarouReaderServiceGrpc.getPutModificationMethod = getPutModificationMethod = 
              io.grpc.MethodDescriptor.<com.ralvevo.naroureader.nrspb.PutModificationRequest, com.ralvevo.naroureader.nrspb.PutModificationResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "nrspb.NarouReaderService", "PutModification"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.PutModificationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.PutModificationResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getPutModificationMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse> getGetCacheEnabledMethod;

  /**
   * Same pattern, for GetCacheEnabled. Like GetUser, it takes Empty as its request.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse> getGetCacheEnabledMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse> getGetCacheEnabledMethod;
    if ((getGetCacheEnabledMethod = NarouReaderServiceGrpc.getGetCacheEnabledMethod) == null) {
      synchronized (NarouReaderServiceGrpc.class) {
        if ((getGetCacheEnabledMethod = NarouReaderServiceGrpc.getGetCacheEnabledMethod) == null) {
          NarouReaderServiceGrpc.getGetCacheEnabledMethod = getGetCacheEnabledMethod = 
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "nrspb.NarouReaderService", "GetCacheEnabled"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetCacheEnabledMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static NarouReaderServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets the library create the stub type through its private constructor.
    // AbstractAsyncStub.newStub supplies default CallOptions.
    io.grpc.stub.AbstractStub.StubFactory<NarouReaderServiceStub> factory =
        new io.grpc.stub.AbstractStub.StubFactory<NarouReaderServiceStub>() {
          @java.lang.Override
          public NarouReaderServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new NarouReaderServiceStub(channel, callOptions);
          }
        };
    // The returned stub is tied to the given channel. Per-call settings such as deadlines are
    // layered on by the library's with methods, which derive copies through build.
    return io.grpc.stub.AbstractAsyncStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static NarouReaderServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory approach as newStub, but the result performs calls that block the calling
    // thread until a response or error arrives.
    io.grpc.stub.AbstractStub.StubFactory<NarouReaderServiceBlockingStub> factory =
        new io.grpc.stub.AbstractStub.StubFactory<NarouReaderServiceBlockingStub>() {
          @java.lang.Override
          public NarouReaderServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new NarouReaderServiceBlockingStub(channel, callOptions);
          }
        };
    return io.grpc.stub.AbstractBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static NarouReaderServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory approach. Each call on the result returns a Guava ListenableFuture instead of
    // taking an observer.
    io.grpc.stub.AbstractStub.StubFactory<NarouReaderServiceFutureStub> factory =
        new io.grpc.stub.AbstractStub.StubFactory<NarouReaderServiceFutureStub>() {
          @java.lang.Override
          public NarouReaderServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new NarouReaderServiceFutureStub(channel, callOptions);
          }
        };
    return io.grpc.stub.AbstractFutureStub.newStub(factory, channel);
  }

  /**
   * Servers subclass this and override the methods they support. Any method left as is answers the
   * client with the UNIMPLEMENTED status rather than failing to bind.
   */
  public static abstract class NarouReaderServiceImplBase {

    public void getUser(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetUserResponse> responseObserver) {
      // Completes the call through the observer with an UNIMPLEMENTED error that names this
      // method's descriptor. The request is ignored.
      asyncUnimplementedUnaryCall(getGetUserMethod(), responseObserver);
    }

    public void getModification(com.ralvevo.naroureader.nrspb.GetModificationRequest request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetModificationResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetModificationMethod(), responseObserver);
    }

    public void getNewPost(com.ralvevo.naroureader.nrspb.GetNewPostRequest request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.NewPostResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetNewPostMethod(), responseObserver);
    }

    public void putModification(com.ralvevo.naroureader.nrspb.PutModificationRequest request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.PutModificationResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getPutModificationMethod(), responseObserver);
    }

    public void getCacheEnabled(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getGetCacheEnabledMethod(), responseObserver);
    }

    /**
     * Final, so subclasses cannot change how routing is wired. Each handler carries this instance
     * and a METHODID constant, and that constant must select the switch case whose casts match the
     * descriptor's generic types.
     */
    public final io.grpc.ServerServiceDefinition bindService() {
      // The definition is keyed by getServiceDescriptor. ServerServiceDefinition.Builder.build
      // checks that the added methods match the descriptor's method list, so a method added there
      // but not here fails when the service is bound.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetUserMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                com.ralvevo.naroureader.nrspb.GetUserResponse>(
                  this, METHODID_GET_USER)))
          .addMethod(
            getGetModificationMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.ralvevo.naroureader.nrspb.GetModificationRequest,
                com.ralvevo.naroureader.nrspb.GetModificationResponse>(
                  this, METHODID_GET_MODIFICATION)))
          .addMethod(
            getGetNewPostMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.ralvevo.naroureader.nrspb.GetNewPostRequest,
                com.ralvevo.naroureader.nrspb.NewPostResponse>(
                  this, METHODID_GET_NEW_POST)))
          .addMethod(
            getPutModificationMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.ralvevo.naroureader.nrspb.PutModificationRequest,
                com.ralvevo.naroureader.nrspb.PutModificationResponse>(
                  this, METHODID_PUT_MODIFICATION)))
          .addMethod(
            getGetCacheEnabledMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse>(
                  this, METHODID_GET_CACHE_ENABLED)))
          .build();
    }
  }

  /**
   * Stubs are immutable. Changing options creates a new instance through build and does not modify
   * this one.
   */
  public static final class NarouReaderServiceStub extends io.grpc.stub.AbstractAsyncStub<NarouReaderServiceStub> {
    private NarouReaderServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the base class to produce a copy that has the same type but a different channel or
     * different options.
     */
    @java.lang.Override
    protected NarouReaderServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new NarouReaderServiceStub(channel, callOptions);
    }

    public void getUser(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetUserResponse> responseObserver) {
      // Opens a fresh ClientCall for each invocation using the stub's current options. The
      // response, or a failure status, is delivered to responseObserver, possibly on another
      // thread.
      asyncUnaryCall(
          getChannel().newCall(getGetUserMethod(), getCallOptions()), request, responseObserver);
    }

    public void getModification(com.ralvevo.naroureader.nrspb.GetModificationRequest request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetModificationResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetModificationMethod(), getCallOptions()), request, responseObserver);
    }

    public void getNewPost(com.ralvevo.naroureader.nrspb.GetNewPostRequest request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.NewPostResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetNewPostMethod(), getCallOptions()), request, responseObserver);
    }

    public void putModification(com.ralvevo.naroureader.nrspb.PutModificationRequest request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.PutModificationResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getPutModificationMethod(), getCallOptions()), request, responseObserver);
    }

    public void getCacheEnabled(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getGetCacheEnabledMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * The blocking methods return the decoded response directly. A non-OK status surfaces as a
   * thrown StatusRuntimeException rather than a return value.
   */
  public static final class NarouReaderServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<NarouReaderServiceBlockingStub> {
    private NarouReaderServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected NarouReaderServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new NarouReaderServiceBlockingStub(channel, callOptions);
    }

    public com.ralvevo.naroureader.nrspb.GetUserResponse getUser(com.google.protobuf.Empty request) {
      // Waits on the calling thread until the call completes. It takes the channel itself, not a
      // prebuilt ClientCall, because blockingUnaryCall creates the call internally.
      return blockingUnaryCall(
          getChannel(), getGetUserMethod(), getCallOptions(), request);
    }

    public com.ralvevo.naroureader.nrspb.GetModificationResponse getModification(com.ralvevo.naroureader.nrspb.GetModificationRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetModificationMethod(), getCallOptions(), request);
    }

    public com.ralvevo.naroureader.nrspb.NewPostResponse getNewPost(com.ralvevo.naroureader.nrspb.GetNewPostRequest request) {
      return blockingUnaryCall(
          getChannel(), getGetNewPostMethod(), getCallOptions(), request);
    }

    public com.ralvevo.naroureader.nrspb.PutModificationResponse putModification(com.ralvevo.naroureader.nrspb.PutModificationRequest request) {
      return blockingUnaryCall(
          getChannel(), getPutModificationMethod(), getCallOptions(), request);
    }

    public com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse getCacheEnabled(com.google.protobuf.Empty request) {
      return blockingUnaryCall(
          getChannel(), getGetCacheEnabledMethod(), getCallOptions(), request);
    }
  }

  /**
   * Each method starts the call immediately and returns a future. The future fails with the call's
   * status exception, and cancelling it cancels the RPC.
   */
  public static final class NarouReaderServiceFutureStub extends io.grpc.stub.AbstractFutureStub<NarouReaderServiceFutureStub> {
    private NarouReaderServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected NarouReaderServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new NarouReaderServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ralvevo.naroureader.nrspb.GetUserResponse> getUser(
        com.google.protobuf.Empty request) {
      // futureUnaryCall sends the request and completes the returned future with the single
      // response.
      return futureUnaryCall(
          getChannel().newCall(getGetUserMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ralvevo.naroureader.nrspb.GetModificationResponse> getModification(
        com.ralvevo.naroureader.nrspb.GetModificationRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetModificationMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ralvevo.naroureader.nrspb.NewPostResponse> getNewPost(
        com.ralvevo.naroureader.nrspb.GetNewPostRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getGetNewPostMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ralvevo.naroureader.nrspb.PutModificationResponse> putModification(
        com.ralvevo.naroureader.nrspb.PutModificationRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getPutModificationMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse> getCacheEnabled(
        com.google.protobuf.Empty request) {
      return futureUnaryCall(
          getChannel().newCall(getGetCacheEnabledMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids only need to be distinct and to match both bindService and the switch in
   * MethodHandlers.invoke. Their numeric values carry no other meaning.
   */
  private static final int METHODID_GET_USER = 0;
  private static final int METHODID_GET_MODIFICATION = 1;
  private static final int METHODID_GET_NEW_POST = 2;
  private static final int METHODID_PUT_MODIFICATION = 3;
  private static final int METHODID_GET_CACHE_ENABLED = 4;

  /**
   * One class serves as the handler for every method, by implementing all four of the library's
   * handler interfaces. Only the unary path is reachable here, because bindService wraps every
   * handler with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final NarouReaderServiceImplBase serviceImpl;
    /**
     * Fixed at construction, and it selects which service method invoke dispatches to.
     */
    private final int methodId;

    MethodHandlers(NarouReaderServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_USER:
          serviceImpl.getUser((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetUserResponse>) responseObserver);
          break;
        case METHODID_GET_MODIFICATION:
          serviceImpl.getModification((com.ralvevo.naroureader.nrspb.GetModificationRequest) request,
              (io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetModificationResponse>) responseObserver);
          break;
        case METHODID_GET_NEW_POST:
          serviceImpl.getNewPost((com.ralvevo.naroureader.nrspb.GetNewPostRequest) request,
              (io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.NewPostResponse>) responseObserver);
          break;
        case METHODID_PUT_MODIFICATION:
          serviceImpl.putModification((com.ralvevo.naroureader.nrspb.PutModificationRequest) request,
              (io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.PutModificationResponse>) responseObserver);
          break;
        case METHODID_GET_CACHE_ENABLED:
          serviceImpl.getCacheEnabled((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<com.ralvevo.naroureader.nrspb.GetCacheEnabledResponse>) responseObserver);
          break;
        default:
          // Reachable only if an id is handed to a handler without a matching case. It fails
          // loudly rather than leaving the call without a response.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Cached service descriptor, lazily initialized under the same class lock as the method
   * descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Same double-checked pattern as the method getters, but written with a separate result local.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (NarouReaderServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Calling each method getter here, while holding the class lock, may build those
          // descriptors too. That is safe because the lock is reentrant for the same thread, and
          // every getter synchronizes on the same class object.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(getGetUserMethod())
              .addMethod(getGetModificationMethod())
              .addMethod(getGetNewPostMethod())
              .addMethod(getPutModificationMethod())
              .addMethod(getGetCacheEnabledMethod())
              .build();
        }
      }
    }
    return result;
  }
}
