package ru.hh.nab.datasource;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

import ru.hh.nab.common.properties.FileSettings;

/**
 * Stand-in for nab's DataSourceFactory: a data source from the settings name.url, name.user and
 * name.password, which connects only when a connection is asked for. It has no read-only mode.
 */
public class DataSourceFactory {

  public DataSource create(String name, boolean readOnly, FileSettings settings) {
    return new DriverManagerDataSource(
        settings.getNotEmptyOrThrow(name + ".url"),
        settings.getString(name + ".user"),
        settings.getString(name + ".password")
    );
  }
}
