/*
 * Registers the validator's Spring beans: the GitHub client, contracts checker, validation service
 * and REST resource by import, plus two Jackson mappers, one for JSON and one for YAML.
 */
package ru.hh.contract.validator.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import ru.hh.contract.validator.resource.ContractValidationResource;
import ru.hh.contract.validator.service.ContractValidationService;
import ru.hh.contract.validator.service.ContractsValidator;
import ru.hh.contract.validator.service.GithubClient;

@Configuration
@Import({GithubClient.class, ContractsValidator.class, ContractValidationService.class, ContractValidationResource.class})
public class CommonConfig {

  @Bean
  ObjectMapper jsonObjectMapper() {
    return new ObjectMapper();
  }

  @Bean
  ObjectMapper yamlObjectMapper() {
    // Both mappers have the type ObjectMapper, so whatever injects one must choose it by bean name
    // or qualifier; this one reads and writes YAML instead of JSON.
    return new ObjectMapper(new YAMLFactory());
  }
}
