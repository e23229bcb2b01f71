/*
 * Sets up logging. The validator's own package logs warnings and above to the service and Sentry
 * appenders, while the timings logger writes debug output to an appender of its own.
 */
package ru.hh.contract.validator.config;

import io.sentry.logback.SentryAppender;

import java.util.List;

import org.slf4j.event.Level;

import ru.hh.nab.logging.HhMultiAppender;
import ru.hh.nab.logging.NabLoggingConfiguratorTemplate;
import ru.hh.nab.starter.NabLogbackBaseConfigurator;

public class LogbackConfigurator extends NabLogbackBaseConfigurator {
  public static final String TIMINGS_LOGGER_NAME = "contract-validator.timings";

  @Override
  public final void configure(NabLoggingConfiguratorTemplate.LoggingContextWrapper context, HhMultiAppender service, HhMultiAppender libraries,
                              SentryAppender sentry) {
    // The timings logger name does not start with this package, so it does not inherit this level
    // or these appenders and is configured on its own below.
    createLogger(context, "ru.hh.contract.validator", Level.WARN, false, List.of(service, sentry));
    HhMultiAppender timingsAppender = createAppender(context, "validator-timings-debug", HhMultiAppender::new);
    // ContractValidationService looks up its logger through this same constant, so its stage
    // timings end up in the validator-timings-debug appender.
    createLogger(context, TIMINGS_LOGGER_NAME, Level.DEBUG, false, List.of(timingsAppender));
  }
}
