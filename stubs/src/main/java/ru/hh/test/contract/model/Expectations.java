package ru.hh.test.contract.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for hh's contract test model: a consumer's expectations file, as its tests record it.
 * A body is null when there is none.
 */
public record Expectations(List<Expectation> expectations) {

  public record Expectation(String provider, Request request, Response response) {
  }

  public record Request(String method, String path, Map<String, List<String>> queryParams, JsonNode body) {
  }

  public record Response(int status, JsonNode body) {
  }
}
