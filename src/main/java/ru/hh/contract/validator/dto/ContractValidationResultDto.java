/*
 * Carries one provider's name, its schema version and the error texts found for it; hasErrors is
 * derived from the texts, with no flag of its own.
 */
package ru.hh.contract.validator.dto;

import java.util.List;

/**
 * The result of checking one provider against its consumers.
 */
public class ContractValidationResultDto {
  private final String serviceName;
  private final String version;
  private final List<String> messages;

  public ContractValidationResultDto(String serviceName, String version, List<String> messages) {
    this.serviceName = serviceName;
    this.version = version;
    this.messages = messages;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getVersion() {
    return version;
  }

  public List<String> getMessages() {
    return messages;
  }

  /**
   * Any single message, even the lone "Unable to load schema" one, makes this true; the list is
   * kept as passed, not copied.
   */
  public boolean hasErrors() {
    return !messages.isEmpty();
  }
}
