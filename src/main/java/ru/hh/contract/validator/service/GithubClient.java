/*
 * Fetches the app versions file from GitHub and parses it as YAML into a map from service name to
 * AppVersion. The URL comes from the "github.appVersionsUrl" setting, falling back to a built-in
 * address when that setting is null. Requests go through one async HTTP client that is created
 * with the bean and closed when it closes.
 */
package ru.hh.contract.validator.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;

import ru.hh.contract.validator.dto.AppVersion;
import ru.hh.nab.common.properties.FileSettings;

public class GithubClient implements AutoCloseable {

  private static final String APP_VERSIONS_URL = "https://readonly-user@git.example/repos/example-org/deploy/contents/app-version.yml";

  private final AsyncHttpClient asyncHttpClient;
  private final ObjectMapper yamlObjectMapper;
  private final String appVersionsUrl;

  public GithubClient(@Named("yamlObjectMapper") ObjectMapper yamlObjectMapper, FileSettings fileSettings) {
    this.yamlObjectMapper = yamlObjectMapper;
    // Only a null setting triggers the fallback; an empty string would be used as the URL.
    this.appVersionsUrl = Optional.ofNullable(fileSettings.getString("github.appVersionsUrl")).orElse(APP_VERSIONS_URL);
    this.asyncHttpClient = Dsl.asyncHttpClient();
  }

  public Map<String, AppVersion> getAppVersions(@Nullable String branch) {
    // A null branch becomes "master". The raw media type asks GitHub for the file content itself
    // rather than a JSON wrapper, which is why the body can be parsed directly as YAML.
    BoundRequestBuilder requestBuilder = asyncHttpClient.prepareGet(appVersionsUrl)
        .addQueryParam("ref", Optional.ofNullable(branch).orElse("master"))
        .addHeader("Accept", "application/vnd.github.raw")
        .addHeader("User-Agent", "contract-validator");
    try {
      // Blocks the calling thread until the response arrives.
      Response response = requestBuilder.execute().get();
      int statusCode = response.getStatusCode();
      // Any status from 200 to 399 counts as success; a 404, for example, throws with the response
      // included in the message.
      if (statusCode < 200 || statusCode >= 400) {
        throw new RuntimeException("Unable to get data from github, response: " + response);
      }
      String responseBody = response.getResponseBody();
      TypeReference<HashMap<String, AppVersion>> typeRef = new TypeReference<>() {
      };
      return yamlObjectMapper.readValue(responseBody, typeRef);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before rethrowing, so callers further up the stack can still
      // see the interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    } catch (ExecutionException | JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Called by Spring when the context closes, or fails to start.
   */
  @Override
  public void close() throws IOException {
    asyncHttpClient.close();
  }
}
