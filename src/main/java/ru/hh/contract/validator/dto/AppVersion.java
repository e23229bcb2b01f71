package ru.hh.contract.validator.dto;

/**
 * The version of one service in app-version.yml.
 */
public class AppVersion {
  private String version;

  public String getVersion() {
    return version;
  }
}
