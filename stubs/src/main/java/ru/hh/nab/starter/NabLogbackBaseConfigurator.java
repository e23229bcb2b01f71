package ru.hh.nab.starter;

import io.sentry.logback.SentryAppender;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.event.Level;

import ru.hh.nab.logging.HhMultiAppender;
import ru.hh.nab.logging.NabLoggingConfiguratorTemplate;

/**
 * Stand-in for nab's NabLogbackBaseConfigurator: makes the service and libraries appenders and the
 * Sentry appender (Sentry stays off while no DSN is given), sends the root logger to the libraries
 * appender at INFO, and hands the appenders to the subclass.
 */
public abstract class NabLogbackBaseConfigurator extends NabLoggingConfiguratorTemplate {

  @Override
  protected void configure(LoggingContextWrapper context) {
    HhMultiAppender service = createAppender(context, "service", HhMultiAppender::new);
    HhMultiAppender libraries = createAppender(context, "libraries", HhMultiAppender::new);
    SentryAppender sentry = createAppender(context, "sentry", SentryAppender::new);
    createLogger(context, Logger.ROOT_LOGGER_NAME, Level.INFO, false, List.of(libraries));
    configure(context, service, libraries, sentry);
  }

  public abstract void configure(LoggingContextWrapper context, HhMultiAppender service, HhMultiAppender libraries, SentryAppender sentry);
}
