/*
 * For each provider that has a schema, builds an OpenAPI validator from the schema text, replays
 * every consumer expectation aimed at that provider through it as a request and response pair, and
 * keeps only ERROR-level findings. Expectations are turned into the validator's SimpleRequest and
 * SimpleResponse, with bodies sent as JSON text. The class holds no state, so one instance can
 * serve any number of calls.
 */
package ru.hh.contract.validator.service;

import com.atlassian.oai.validator.OpenApiInteractionValidator;
import com.atlassian.oai.validator.model.SimpleRequest;
import com.atlassian.oai.validator.model.SimpleResponse;
import com.atlassian.oai.validator.report.ValidationReport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import ru.hh.contract.validator.dto.ContractValidationResultDto;
import ru.hh.test.contract.model.Expectations;

/**
 * Checks every provider's schema against the expectations of all consumers that call it.
 */
public class ContractsValidator {

  /**
   * @return one result for every service that has a schema; expectations of providers with no schema are not checked
   */
  public List<ContractValidationResultDto> validateContracts(Map<String, SchemaData> serviceNameToSchema,
                                                             Map<String, ExpectationsData> serviceNameToExpectations) {
    List<ContractValidationResultDto> results = new ArrayList<>();
    // One result per schema entry, in the map's iteration order; the consumer map's keys are
    // ignored, and expectations naming a provider absent from the schema map are never looked at.
    serviceNameToSchema.forEach((serviceName, schemaData) ->
        results.add(validateProvider(serviceName, schemaData, serviceNameToExpectations.values())));
    return results;
  }

  private ContractValidationResultDto validateProvider(String serviceName, SchemaData schemaData, Collection<ExpectationsData> consumers) {
    OpenApiInteractionValidator validator;
    try {
      // Schema text that cannot be parsed yields a result with just that one message, and none of
      // this provider's expectations are checked.
      validator = OpenApiInteractionValidator.createForInlineApiSpecification(schemaData.schema()).build();
    } catch (OpenApiInteractionValidator.ApiLoadException e) {
      return new ContractValidationResultDto(serviceName, schemaData.version(), List.of("Unable to load schema: " + e.getMessage()));
    }
    List<String> messages = new ArrayList<>();
    for (ExpectationsData consumer : consumers) {
      for (Expectations.Expectation expectation : consumer.expectations().expectations()) {
        // Exact, case-sensitive name match, so each expectation is checked only against the
        // provider it names.
        if (!serviceName.equals(expectation.provider())) {
          continue;
        }
        Expectations.Request request = expectation.request();
        ValidationReport report = validator.validate(toValidatorRequest(request), toValidatorResponse(expectation.response()));
        // Warnings and infos are dropped. Each error reads like "web-2.0: GET /users/8: <validator
        // text>": consumer version, method, path, then the validator's message.
        report.getMessages().stream()
            .filter(message -> message.getLevel() == ValidationReport.Level.ERROR)
            .forEach(message -> messages.add("%s: %s %s: %s".formatted(consumer.version(), request.method(), request.path(), message.getMessage())));
      }
    }
    return new ContractValidationResultDto(serviceName, schemaData.version(), messages);
  }

  private static SimpleRequest toValidatorRequest(Expectations.Request request) {
    SimpleRequest.Builder builder = new SimpleRequest.Builder(request.method(), request.path());
    // Null query parameters mean none; otherwise each name is added with its whole list of values.
    if (request.queryParams() != null) {
      request.queryParams().forEach(builder::withQueryParam);
    }
    JsonNode body = request.body();
    if (body != null) {
      // The body is sent as compact JSON marked application/json, so the schema's body rules
      // apply; with no body, no content type is set either.
      builder.withContentType(MediaType.APPLICATION_JSON).withBody(body.toString());
    }
    return builder.build();
  }

  private static SimpleResponse toValidatorResponse(Expectations.Response response) {
    // Only the status and JSON body are carried over; the expectation model has no response
    // headers.
    SimpleResponse.Builder builder = new SimpleResponse.Builder(response.status());
    JsonNode body = response.body();
    if (body != null) {
      builder.withContentType(MediaType.APPLICATION_JSON).withBody(body.toString());
    }
    return builder.build();
  }
}
