/*
 * Builds and caches a TLS gRPC channel to the service host and port read from app resources, plus
 * a blocking stub bound to it; both are rebuilt after the channel has been shut down. A token
 * interceptor on each built channel adds the token and API key headers to every outgoing call and
 * hands a token found in response headers back to the token consumer. handlePermissionError closes
 * the loop by clearing the token on UNAUTHENTICATED, so the next call goes out without it. The
 * channel and stub fields are shared state mutated by channel() and stub() without locking.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.nrspb.NarouReaderServiceGrpc;
import com.ralvevo.naroureader.utils.CommonUtil;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.TimeUnit;

public class Proto {
    /**
     * Null until channel() first builds it, unless it was passed to the public constructor.
     */
    private @Nullable
    ManagedChannel channel;
    private @Nullable
    NarouReaderServiceGrpc.NarouReaderServiceBlockingStub stub;
    /**
     * These three are null only through the channel constructor, which makes a rebuilt channel's
     * TokenInterceptor pass calls through untouched.
     */
    private final @Nullable
    Supplier tokenSupplier;
    private final @Nullable
    Consumer tokenConsumer;
    private final @Nullable
    Supplier apiKeySupplier;

    Proto(@NonNull Supplier<String> tokenSupplier, @NonNull Consumer<String> tokenConsumer, @NonNull Supplier<String> apiKeySupplier) {
        this.tokenSupplier = tokenSupplier;
        this.tokenConsumer = tokenConsumer;
        this.apiKeySupplier = apiKeySupplier;
    }

    /**
     * Uses the given channel as long as it stays open. Because the suppliers stay null, a channel
     * that channel() later rebuilds adds no auth headers.
     */
    public Proto(ManagedChannel channel) {
        this.tokenSupplier = null;
        this.tokenConsumer = null;
        this.apiKeySupplier = null;
        this.channel = channel;
    }

    public @NonNull
    ManagedChannel channel() {
        // A shut-down or terminated channel cannot take new calls, so it is shut down hard and
        // dropped, which forces the rebuild below.
        if (channel == null || channel.isShutdown() || channel.isTerminated()) {
            if (channel != null) {
                channel.shutdownNow();
            }
            channel = null;
        }
        if (channel == null) {
            // Transport security is on. Keepalive pings go out after 60 s without activity and
            // wait up to 60 s for an acknowledgement.
            Resources resources = RootModule.getContext().getResources();
            channel = ManagedChannelBuilder.forAddress(
                            resources.getString(R.string.service_host),
                            resources.getInteger(R.integer.service_port))
                    .useTransportSecurity()
                    .keepAliveTime(60, TimeUnit.SECONDS)
                    .keepAliveTimeout(60, TimeUnit.SECONDS)
                    .intercept(new TokenInterceptor(tokenSupplier, tokenConsumer, apiKeySupplier))
                    .userAgent(CommonUtil.userAgent())
                    .build();
        }
        return channel;
    }


    public @NonNull
    NarouReaderServiceGrpc.NarouReaderServiceBlockingStub stub() {
        // The stub is bound to the channel current at creation, and is recreated when channel()
        // returns a rebuilt one.
        ManagedChannel current = channel();
        if (stub == null || stub.getChannel() != current) {
            stub = NarouReaderServiceGrpc.newBlockingStub(current);
        }
        return stub;
    }

    /**
     * Only UNAUTHENTICATED clears the token, by handing an empty string to the consumer.
     * SimpleCall.start then omits the token header because it is empty; every other status code is
     * ignored.
     */
    public void handlePermissionError(StatusRuntimeException e) {
        if (Status.UNAUTHENTICATED.getCode() == e.getStatus().getCode()) {
            if (tokenConsumer != null) {
                tokenConsumer.accept("");
            }
        }
    }

    /**
     * 认证token拦截器
     */
    public static class TokenInterceptor implements ClientInterceptor {
        private final @Nullable
        Metadata.Key headerKeyAPIKey;
        private final @Nullable
        Metadata.Key headerKeyToken;
        private final @Nullable
        Supplier tokenSupplier;
        private final @Nullable
        Supplier apiKeySupplier;
        private final @Nullable
        Consumer tokenConsumer;

        public TokenInterceptor(@NonNull Supplier tokenSupplier, @NonNull Consumer tokenConsumer, @NonNull Supplier apiKeySupplier) {
            // The token from tokenSupplier is sent under the header name x-request-id and the API
            // key under the name token. SimpleListener reads a new token back from the same
            // x-request-id key.
            headerKeyToken = Metadata.Key.of("x-request-id", Metadata.ASCII_STRING_MARSHALLER);
            headerKeyAPIKey = Metadata.Key.of("token", Metadata.ASCII_STRING_MARSHALLER);
            this.tokenSupplier = tokenSupplier;
            this.tokenConsumer = tokenConsumer;
            this.apiKeySupplier = apiKeySupplier;
        }

        @Override
        public <ReqT, RespT> ClientCall interceptCall(
                MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
            // If any supplier or the consumer is missing, the call is left as is, with no headers
            // added and no token captured.
            if (tokenSupplier == null || tokenConsumer == null || apiKeySupplier == null) {
                return next.newCall(method, callOptions);
            }
            return new SimpleCall<>(next.newCall(method, callOptions), headerKeyToken, headerKeyAPIKey, tokenSupplier, tokenConsumer, apiKeySupplier);
        }
    }

    /**
     * Forwards every callback to the wrapped listener. On response headers it also passes a
     * non-empty value found under headerKeyToken to the consumer.
     */
    static class SimpleListener<RespT> extends ForwardingClientCallListener.SimpleForwardingClientCallListener {
        private final Metadata.Key headerKeyToken;
        private final @NonNull
        Consumer tokenConsumer;

        protected SimpleListener(@NonNull ClientCall.Listener delegate, Metadata.Key headerKeyToken, @NonNull Consumer tokenConsumer) {
            super(delegate);
            this.headerKeyToken = headerKeyToken;
            this.tokenConsumer = tokenConsumer;
        }

        @Override
        public void onHeaders(Metadata headers) {
            super.onHeaders(headers);
            String token = (String) headers.get(headerKeyToken);
            if (!TextUtils.isEmpty(token)) {
                tokenConsumer.accept(token);
            }
        }
    }

    /**
     * Wraps one call. Headers are added in start(), since that is where gRPC hands over the
     * outgoing Metadata before anything is sent.
     */
    static class SimpleCall<ReqT, RespT> extends ForwardingClientCall.SimpleForwardingClientCall {
        private final @NonNull
        Metadata.Key headerKeyToken;
        private final @NonNull
        Metadata.Key headerKeyAPIKey;
        private final @NonNull
        Supplier tokenSupplier;
        private final @NonNull
        Supplier apiKeySupplier;
        private final @NonNull
        Consumer tokenConsumer;

        protected SimpleCall(@NonNull ClientCall delegate, @NonNull Metadata.Key headerKeyToken, @NonNull Metadata.Key headerKeyAPIKey, @NonNull Supplier tokenSupplier, @NonNull Consumer tokenConsumer, @NonNull Supplier apiKeySupplier) {
            super(delegate);
            this.headerKeyToken = headerKeyToken;
            this.headerKeyAPIKey = headerKeyAPIKey;
            this.tokenSupplier = tokenSupplier;
            this.tokenConsumer = tokenConsumer;
            this.apiKeySupplier = apiKeySupplier;
        }

        @Override
        public void start(ClientCall.Listener responseListener, Metadata headers) {
            // The suppliers are read per call, so a token captured from an earlier response or
            // cleared by handlePermissionError takes effect at the next start. A null or empty
            // value leaves that header out.
            String token = (String) tokenSupplier.get();
            if (!TextUtils.isEmpty(token)) {
                headers.put(headerKeyToken, token);
            }
            token = (String) apiKeySupplier.get();
            if (!TextUtils.isEmpty(token)) {
                headers.put(headerKeyAPIKey, token);
            }
            // The caller's listener is wrapped so that response headers also reach tokenConsumer.
            super.start(new SimpleListener(responseListener, headerKeyToken, tokenConsumer), headers);
        }
    }
}
