package ru.hh.nab.common.properties;

import java.util.Properties;

/**
 * Stand-in for nab's FileSettings: typed reads of the service settings.
 */
public class FileSettings {
  private final Properties properties;

  public FileSettings(Properties properties) {
    this.properties = properties;
  }

  public String getString(String key) {
    return properties.getProperty(key);
  }

  public String getNotEmptyOrThrow(String key) {
    String value = getString(key);
    if (value == null || value.isEmpty()) {
      throw new IllegalStateException("Setting %s is missing or empty".formatted(key));
    }
    return value;
  }

  public int getInteger(String key, int defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }
}
