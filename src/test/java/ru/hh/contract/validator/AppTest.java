package ru.hh.contract.validator;

import com.sun.net.httpserver.HttpServer;

import githost.GitHostStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.hh.contract.validator.service.ContractsValidatorTest.USERS_SCHEMA;

import ru.hh.contract.validator.config.ProdConfig;

/**
 * The service as App starts it, against an in-process S3Proxy and the git host's stand-in.
 */
class AppTest {
  /**
   * The %s is the request path: "/users/7" matches the users schema, while "/accounts/7" has no
   * path in it.
   */
  private static final String WEB_EXPECTATIONS = """
      {"expectations": [{"provider": "users", "request": {"method": "GET", "path": "%s"},
        "response": {"status": 200, "body": {"id": 7, "name": "Ann"}}}]}""";
  /**
   * The expected 400 body: versions appear as the object names without extension, and the message
   * starts with the consumer's version and its request.
   */
  private static final String REPORT_OF_WEB_2 = "[{\"serviceName\":\"users\",\"version\":\"schema/users/1.0\","
      + "\"messages\":[\"expectation/web/2.0: GET /accounts/7: No API path found that matches request '/accounts/7'.\"]}]";

  private static BlobStore blobStore;
  private static String serviceUrl;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // The "transient" jclouds provider keeps all buckets and blobs in memory.
    blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
    // Port 0 lets the proxy pick a free port; key and secret match minio.accessKey and
    // minio.secretKey written below, so the service's signed requests pass.
    S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "key", "secret")
        .endpoint(URI.create("http://127.0.0.1:0")).build();
    s3Proxy.start();
    // Polls every 10 ms until the proxy reports STARTED, so its port is read and requests arrive
    // only once it is up.
    while (!s3Proxy.getState().equals("STARTED")) {
      Thread.sleep(10);
    }
    // Release bucket: users schema 1.0, web 1.0 calling the defined path, and web 2.0 calling an
    // undefined one.
    put("contract-release", "schema/users/1.0.yaml", USERS_SCHEMA);
    put("contract-release", "expectation/web/1.0.json", WEB_EXPECTATIONS.formatted("/users/7"));
    put("contract-release", "expectation/web/2.0.json", WEB_EXPECTATIONS.formatted("/accounts/7"));

    // Creates the repository in the subfolder deploy, with master as its first branch.
    git(dir, "init", "-q", "-b", "master", "deploy");
    Path repository = dir.resolve("deploy");
    // Each branch starts from the previous one: master pairs users 1.0 with web 1.0, release-2
    // moves web to 2.0, and no-files moves users to 9.9, which has no schema blob.
    commitVersions(repository, "users: {version: '1.0'}\nweb: {version: '1.0'}");
    git(repository, "checkout", "-qb", "release-2");
    commitVersions(repository, "users: {version: '1.0'}\nweb: {version: '2.0'}");
    git(repository, "checkout", "-qb", "no-files");
    commitVersions(repository, "users: {version: '9.9'}\nweb: {version: '2.0'}");
    HttpServer gitHost = GitHostStandIn.start(repository.toFile(), 0);

    int port;
    // Binds and frees an ephemeral port so the service can be given a free http.port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Files.writeString(dir.resolve("service.properties"), """
        http.port=%d
        minio.url=http://127.0.0.1:%d
        minio.accessKey=key
        minio.secretKey=secret
        master.url=jdbc:postgresql://127.0.0.1:5432/none
        github.appVersionsUrl=http://127.0.0.1:%d/repos/example-org/deploy/contents/app-version.yml
        """.formatted(port, s3Proxy.getPort(), gitHost.getAddress().getPort()));
    // Must be set before run, since the settings bean reads service.properties from the
    // settingsDir folder.
    System.setProperty("settingsDir", dir.toString());
    App.buildApplication().run(ProdConfig.class);
    serviceUrl = "http://127.0.0.1:%d/contract/validate/".formatted(port);
  }

  private static void put(String bucket, String name, String content) {
    // Called on every put; for a bucket that already exists jclouds just returns false.
    blobStore.createContainerInLocation(null, bucket);
    blobStore.putBlob(bucket, blobStore.blobBuilder(name).payload(content).build());
  }

  private static void commitVersions(Path repository, String appVersions) throws Exception {
    Files.writeString(repository.resolve("app-version.yml"), appVersions);
    git(repository, "add", "app-version.yml");
    // The -c options give git an identity, so the commit works without any global git
    // configuration.
    git(repository, "-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-qm", appVersions);
  }

  private static void git(Path folder, String... args) throws Exception {
    ProcessBuilder git = new ProcessBuilder("git").directory(folder.toFile()).inheritIO();
    git.command().addAll(List.of(args));
    assertEquals(0, git.start().waitFor());
  }

  private static HttpResponse<String> post(String pathAndQuery) throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder(URI.create(serviceUrl + pathAndQuery)).POST(HttpRequest.BodyPublishers.noBody()).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void releaseCheckAnswers200ForCompatiblePairAnd400WithReportOfIncompatibleConsumer() throws Exception {
    // On master, web 1.0 asks only for /users/7, which the schema defines, so the check passes.
    assertEquals(200, post("release?branch=master").statusCode());

    HttpResponse<String> response = post("release?branch=release-2");
    assertEquals(400, response.statusCode());
    assertEquals(REPORT_OF_WEB_2, response.body());
  }

  @Test
  void newerStandFileReplacesReleaseFile() throws Exception {
    // The stand ts1 reads the bucket ts1-contracts; its web 2.0 file is checked in place of the
    // release one and gives the same failing report.
    put("ts1-contracts", "expectation/web/2.0.json", WEB_EXPECTATIONS.formatted("/accounts/7"));

    HttpResponse<String> response = post("stand?standName=ts1");
    assertEquals(400, response.statusCode());
    assertEquals(REPORT_OF_WEB_2, response.body());
  }

  @Test
  void failingCheckLogsStepTimingsAndWarnReport() throws Exception {
    // Relative to the working directory, as the log appender defaults to logs; the files must
    // already exist, and only text appended after the recorded sizes is examined.
    Path serviceLog = Path.of("logs/service.log");
    Path timingsLog = Path.of("logs/validator-timings-debug.log");
    long serviceLogSize = Files.size(serviceLog);
    long timingsLogSize = Files.size(timingsLog);

    assertEquals(400, post("release?branch=release-2").statusCode());

    String timings = Files.readString(timingsLog).substring((int) timingsLogSize);
    // Timings lines carry the metric validateContracts and each step's tag.
    assertTrue(timings.contains("validateContracts fillReleaseContractsMetadata: ") && timings.contains("validateContracts validation: ")
        && timings.contains("validateContracts validateContracts: "), timings);
    String service = Files.readString(serviceLog).substring((int) serviceLogSize);
    assertTrue(service.contains("WARN") && service.contains("[expectation/web/2.0: GET /accounts/7: "), service);
  }

  @Test
  void blankNamesAreRefusedAndMissingFilesOrStandBucketChangeNothing() throws Exception {
    // "%20" decodes to a single space, so a blank branch is refused just as the empty stand name
    // below.
    HttpResponse<String> blankBranch = post("release?branch=%20");
    assertEquals(400, blankBranch.statusCode());
    assertEquals("Branch was not specified", blankBranch.body());
    HttpResponse<String> blankStand = post("stand?standName=");
    assertEquals(400, blankStand.statusCode());
    assertEquals("Stand name was not specified", blankStand.body());

    // users 9.9 has no schema, so web 2.0's expectations of it are not checked
    assertEquals(200, post("release?branch=no-files").statusCode());
    // A stand bucket that does not exist gives nothing to check, so the answer is 200.
    assertEquals(200, post("stand?standName=missing").statusCode());
  }
}
