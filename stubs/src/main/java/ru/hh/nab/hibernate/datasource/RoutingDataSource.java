package ru.hh.nab.hibernate.datasource;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Stand-in for nab's RoutingDataSource: routes every call to its one target.
 */
public class RoutingDataSource extends DelegatingDataSource {

  public RoutingDataSource(DataSource targetDataSource) {
    super(targetDataSource);
  }
}
