package ru.hh.contract.validator.service;

/**
 * A provider's OpenAPI schema text and the version it was read for.
 */
public record SchemaData(String schema, String version) {
}
