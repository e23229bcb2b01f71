package ru.hh.contract.validator.service;

import ru.hh.test.contract.model.Expectations;

/**
 * A consumer's expectations and the version they were read for.
 */
public record ExpectationsData(Expectations expectations, String version) {
}
