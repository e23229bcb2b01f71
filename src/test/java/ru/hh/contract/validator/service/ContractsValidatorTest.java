/*
 * Unit tests of ContractsValidator against a small users schema, with consumer expectations
 * written as JSON and read by Jackson into the Expectations model; AppTest reuses the schema
 * constant.
 */
package ru.hh.contract.validator.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ru.hh.contract.validator.dto.ContractValidationResultDto;
import ru.hh.test.contract.model.Expectations;

public class ContractsValidatorTest {
  /**
   * Defines only GET /users/{id} with an integer id and a 200 answer whose JSON object needs both
   * id and name, so any other path or status, or a missing name, is an error.
   */
  public static final String USERS_SCHEMA = """
      openapi: 3.0.0
      info: {title: users, version: '1'}
      paths:
        /users/{id}:
          get:
            parameters:
              - {name: id, in: path, required: true, schema: {type: integer}}
            responses:
              '200':
                description: a user
                content:
                  application/json:
                    schema: {type: object, required: [id, name], properties: {id: {type: integer}, name: {type: string}}}
      """;

  private final ContractsValidator contractsValidator = new ContractsValidator();

  private static ExpectationsData consumer(String version, String... expectations) throws IOException {
    // Joins the given expectation objects into one array; with none, the array is empty.
    String json = "{\"expectations\":[%s]}".formatted(String.join(",", expectations));
    return new ExpectationsData(new ObjectMapper().readValue(json, Expectations.class), version);
  }

  private static String expectation(String provider, String path, int status, String body) {
    // The body argument is inserted as raw JSON text, so it must be an object or the literal null,
    // as in expectation("users", "/users/7", 404, "null").
    return "{\"provider\":\"%s\",\"request\":{\"method\":\"GET\",\"path\":\"%s\"},\"response\":{\"status\":%d,\"body\":%s}}"
        .formatted(provider, path, status, body);
  }

  @Test
  void compatibleConsumerGivesReportWithoutErrorsAndProviderWithoutSchemaIsNotChecked() throws IOException {
    // The billing expectation is skipped because no billing schema is given, so the only result is
    // for users.
    List<ContractValidationResultDto> results = contractsValidator.validateContracts(
        Map.of("users", new SchemaData(USERS_SCHEMA, "1.0")),
        Map.of("web", consumer("web-2.0", expectation("users", "/users/7", 200, "{\"id\":7,\"name\":\"Ann\"}"),
            expectation("billing", "/bills", 200, "null"))));

    assertEquals(1, results.size());
    assertEquals("users", results.get(0).getServiceName());
    assertEquals("1.0", results.get(0).getVersion());
    // The message supplier builds the failure text only when the assertion fails.
    assertFalse(results.get(0).hasErrors(), results.get(0).getMessages()::toString);
  }

  @Test
  void unknownPathUndefinedStatusAndMissingPropertyAreErrors() throws IOException {
    // Each expectation fails in a different way: an unknown path, a status the schema does not
    // define, and a body missing the required name.
    List<ContractValidationResultDto> results = contractsValidator.validateContracts(
        Map.of("users", new SchemaData(USERS_SCHEMA, "1.0")),
        Map.of("web", consumer("web-2.0",
            expectation("users", "/accounts/7", 200, "{\"id\":7}"),
            expectation("users", "/users/7", 404, "null"),
            expectation("users", "/users/8", 200, "{\"id\":8}"))));

    List<String> messages = results.get(0).getMessages();
    // Exactly one ERROR per expectation is expected here, in expectation order.
    assertEquals(3, messages.size(), messages::toString);
    assertTrue(messages.get(0).startsWith("web-2.0: GET /accounts/7: "), messages.get(0));
    assertTrue(messages.get(1).startsWith("web-2.0: GET /users/7: "), messages.get(1));
    // The missing required property is named in the validator's message, hence the check for
    // "name".
    assertTrue(messages.get(2).startsWith("web-2.0: GET /users/8: ") && messages.get(2).contains("name"), messages.get(2));
  }

  @Test
  void schemaThatCannotBeLoadedGivesOneError() throws IOException {
    // "openapi: [" is an unclosed YAML sequence, so loading fails before any expectation is
    // checked.
    List<ContractValidationResultDto> results = contractsValidator.validateContracts(
        Map.of("users", new SchemaData("openapi: [", "1.0")),
        Map.of("web", consumer("web-2.0", expectation("users", "/users/7", 200, "{\"id\":7,\"name\":\"Ann\"}"))));

    // The load failure replaces all per-expectation errors with one message.
    assertEquals(1, results.get(0).getMessages().size());
    assertTrue(results.get(0).getMessages().get(0).startsWith("Unable to load schema"));
  }
}
