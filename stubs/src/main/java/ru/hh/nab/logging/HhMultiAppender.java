package ru.hh.nab.logging;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Stand-in for nab's HhMultiAppender: writes its events to its own file, {@code <appender name>.log},
 * in the folder of the log.dir system property (default: logs).
 */
public class HhMultiAppender extends FileAppender<ILoggingEvent> {

  @Override
  public void start() {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(getContext());
    encoder.setPattern("%d{ISO8601} %-5level [%thread] %logger - %msg%n");
    encoder.start();
    setEncoder(encoder);
    setFile(System.getProperty("log.dir", "logs") + "/" + getName() + ".log");
    super.start();
  }
}
