package ru.hh.metrics.timinglogger;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Stand-in for hh's Timings: logs at DEBUG the time of each step since the previous one, and of
 * the whole since the start, with the metric and the tag named.
 */
public class Timings {
  private final String metric;
  private final Logger logger;
  private final long startNanos;
  private long lastMarkNanos;

  private Timings(String metric, Logger logger) {
    this.metric = metric;
    this.logger = logger;
    this.startNanos = System.nanoTime();
    this.lastMarkNanos = startNanos;
  }

  public void timeWithDefaultTag(String tag) {
    long now = System.nanoTime();
    log(tag, now - lastMarkNanos);
    lastMarkNanos = now;
  }

  public void timeWholeWithDefaultTag(String tag) {
    log(tag, System.nanoTime() - startNanos);
  }

  private void log(String tag, long nanos) {
    logger.debug("{} {}: {} ms", metric, tag, TimeUnit.NANOSECONDS.toMillis(nanos));
  }

  public static class Builder {
    private String metric;
    private Logger logger;

    public Builder withMetric(String metric) {
      this.metric = metric;
      return this;
    }

    public Builder withLogger(Logger logger) {
      this.logger = logger;
      return this;
    }

    public Timings start() {
      return new Timings(metric, logger);
    }
  }
}
