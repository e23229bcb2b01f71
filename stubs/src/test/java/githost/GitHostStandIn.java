package githost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the git host's contents API: GET /repos/{org}/{repo}/contents/{path}?ref={ref} answers
 * the raw content of that file at that ref of one local git repository ({@code git show ref:path}),
 * whatever org and repo are named, and 404 when the ref or the file is not there.
 * Run: {@code java GitHostStandIn.java <repository folder> <port>}, on 127.0.0.1.
 */
public class GitHostStandIn {

  public static HttpServer start(File repository, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/repos/", exchange -> answer(exchange, repository));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, File repository) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().split("/", 6); // "", repos, org, repo, contents, path
    String query = exchange.getRequestURI().getRawQuery();
    String ref = query == null ? "HEAD" : Arrays.stream(query.split("&")).filter(param -> param.startsWith("ref="))
        .map(param -> URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8)).findFirst().orElse("HEAD");
    byte[] body = new byte[0];
    int status = 404;
    if (parts.length == 6 && parts[4].equals("contents")) {
      Process git = new ProcessBuilder("git", "show", ref + ":" + parts[5]).directory(repository)
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      body = git.getInputStream().readAllBytes();
      try {
        status = git.waitFor() == 0 ? 200 : 404;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
    }
    exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    start(new File(args[0]), Integer.parseInt(args[1]));
  }
}
