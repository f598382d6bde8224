/*
 * Stand-in for the reader's gRPC service (nrspb.NarouReaderService) over TLS. Every call must carry
 * the api key in "token"; all calls but GetUser must also carry an x-request-id that GetUser issued
 * (as a response header). New posts are read from the novel site stand-in's data folder
 * (dataDir/<ncode>/novel.properties and 1.txt), with the same defaults and first-up date as stub.site.NovelSite.
 */
package stub.service;

import com.google.protobuf.Empty;
import com.ralvevo.naroureader.nrspb.GetModificationRequest;
import com.ralvevo.naroureader.nrspb.GetModificationResponse;
import com.ralvevo.naroureader.nrspb.GetNewPostRequest;
import com.ralvevo.naroureader.nrspb.GetUserResponse;
import com.ralvevo.naroureader.nrspb.Modification;
import com.ralvevo.naroureader.nrspb.NarouReaderServiceGrpc;
import com.ralvevo.naroureader.nrspb.NewPost;
import com.ralvevo.naroureader.nrspb.NewPostResponse;
import com.ralvevo.naroureader.nrspb.PutModificationRequest;
import com.ralvevo.naroureader.nrspb.PutModificationResponse;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;

public final class ServiceStandIn extends NarouReaderServiceGrpc.NarouReaderServiceImplBase
        implements ServerInterceptor {
    private static final Metadata.Key<String> REQUEST_ID =
            Metadata.Key.of("x-request-id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> TOKEN =
            Metadata.Key.of("token", Metadata.ASCII_STRING_MARSHALLER);
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Tokyo"));

    private final File dataDir;
    private final String apiKey;
    private final Set<String> requestIds = ConcurrentHashMap.newKeySet();
    private final Map<String, Modification> modifications = new ConcurrentHashMap<>();
    private Server server;

    private ServiceStandIn(File dataDir, String apiKey) {
        this.dataDir = dataDir;
        this.apiKey = apiKey;
    }

    /**
     * keyStore is a PKCS12 file with password "changeit" whose certificate names the host the app dials
     * (R.string.service_host), e.g. stubs/target/site/site.p12 made by stubs/site-cert.sh.
     */
    public static ServiceStandIn start(File dataDir, int port, String apiKey, File keyStore)
            throws IOException, GeneralSecurityException {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        ServiceStandIn s = new ServiceStandIn(dataDir, apiKey);
        s.server = OkHttpServerBuilder.forPort(port,
                        TlsServerCredentials.newBuilder().keyManager(kmf.getKeyManagers()).build())
                .addService(ServerInterceptors.intercept(s.bindService(), s))
                .build()
                .start();
        return s;
    }

    public void stop() {
        server.shutdownNow();
    }

    private static String now() {
        return FORMAT.format(Instant.now());
    }

    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(
            ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
        boolean getUser = call.getMethodDescriptor().getFullMethodName()
                .equals(NarouReaderServiceGrpc.getGetUserMethod().getFullMethodName());
        String requestId = headers.get(REQUEST_ID);
        if (!apiKey.equals(headers.get(TOKEN))
                || !getUser && (requestId == null || !requestIds.contains(requestId))) {
            call.close(Status.UNAUTHENTICATED, new Metadata());
            return new ServerCall.Listener<Q>() {};
        }
        if (getUser) {
            call = new ForwardingServerCall.SimpleForwardingServerCall<Q, R>(call) {
                @Override
                public void sendHeaders(Metadata responseHeaders) {
                    String id = UUID.randomUUID().toString();
                    requestIds.add(id);
                    responseHeaders.put(REQUEST_ID, id);
                    super.sendHeaders(responseHeaders);
                }
            };
        }
        return next.startCall(call, headers);
    }

    @Override
    public void getUser(Empty request, StreamObserver<GetUserResponse> responseObserver) {
        responseObserver.onNext(GetUserResponse.newBuilder()
                .setUserID(UUID.randomUUID().toString().replace("-", "")).build());
        responseObserver.onCompleted();
    }

    @Override
    public void getModification(GetModificationRequest request,
            StreamObserver<GetModificationResponse> responseObserver) {
        GetModificationResponse.Builder response = GetModificationResponse.newBuilder();
        for (String ncode : request.getNCodesList()) {
            Modification m = modifications.get(ncode);
            if (m != null) {
                response.addModifications(m);
            }
        }
        responseObserver.onNext(response.build());
        responseObserver.onCompleted();
    }

    @Override
    public void putModification(PutModificationRequest request,
            StreamObserver<PutModificationResponse> responseObserver) {
        String modifiedAt = now();
        for (Modification m : request.getModificationsList()) {
            modifications.put(m.getNCode(), m.toBuilder().setModifiedAt(modifiedAt).build());
        }
        responseObserver.onNext(PutModificationResponse.newBuilder().setMessage("ok").build());
        responseObserver.onCompleted();
    }

    @Override
    public void getNewPost(GetNewPostRequest request, StreamObserver<NewPostResponse> responseObserver) {
        NewPostResponse.Builder response = NewPostResponse.newBuilder().setCheckedAt(now());
        File[] dirs = dataDir.listFiles(File::isDirectory);
        try {
            for (File dir : dirs == null ? new File[0] : dirs) {
                File file = new File(dir, "novel.properties");
                if (!file.isFile()) {
                    continue;
                }
                Properties p = new Properties();
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    p.load(reader);
                }
                boolean r18 = "novel18".equals(p.getProperty("site"));
                String userId = p.getProperty("userid", r18 ? "x0000a" : "1");
                String g = p.getProperty("nocgenre", "1");
                File first = new File(dir, "1.txt");
                String firstUp = FORMAT.format(Instant.ofEpochMilli((first.isFile() ? first : file).lastModified()));
                if (request.getUserIDsList().contains(userId) && firstUp.compareTo(request.getAfter()) > 0) {
                    response.addNewPosts(NewPost.newBuilder()
                            .setNCode(dir.getName())
                            .setSite(!r18 ? "0" : g.equals("1") ? "1" : g.equals("4") ? "3" : "2")
                            .setUserID(userId)
                            .setFirstUpAt(firstUp)
                            .build());
                }
            }
        } catch (IOException e) {
            responseObserver.onError(Status.INTERNAL.withCause(e).asRuntimeException());
            return;
        }
        responseObserver.onNext(response.build());
        responseObserver.onCompleted();
    }
}
