package ru.hh.nab.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.spi.ContextAwareBase;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.event.Level;

/**
 * Stand-in for nab's NabLoggingConfiguratorTemplate: a logback configurator whose subclass builds
 * loggers and appenders in code. Logback files (logback.xml) are not read after it.
 */
public abstract class NabLoggingConfiguratorTemplate extends ContextAwareBase implements Configurator {

  @Override
  public ExecutionStatus configure(LoggerContext loggerContext) {
    configure(new LoggingContextWrapper(loggerContext));
    return ExecutionStatus.DO_NOT_INVOKE_NEXT_IF_ANY;
  }

  protected abstract void configure(LoggingContextWrapper context);

  public <T extends Appender<ILoggingEvent>> T createAppender(LoggingContextWrapper context, String name, Supplier<T> appenderSupplier) {
    T appender = appenderSupplier.get();
    appender.setContext(context.loggerContext());
    appender.setName(name);
    appender.start();
    return appender;
  }

  public Logger createLogger(LoggingContextWrapper context, String name, Level level, boolean additivity,
                             List<? extends Appender<ILoggingEvent>> appenders) {
    Logger logger = context.loggerContext().getLogger(name);
    logger.setLevel(ch.qos.logback.classic.Level.toLevel(level.name()));
    logger.setAdditive(additivity);
    appenders.forEach(logger::addAppender);
    return logger;
  }

  public record LoggingContextWrapper(LoggerContext loggerContext) {
  }
}
