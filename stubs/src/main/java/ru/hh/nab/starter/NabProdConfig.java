package ru.hh.nab.starter;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.hh.nab.common.properties.FileSettings;
import ru.hh.nab.datasource.DataSourceFactory;

/**
 * Stand-in for nab's NabProdConfig: settings from service.properties in the folder named by the
 * settingsDir system property, and the data source factory.
 */
@Configuration
public class NabProdConfig {

  @Bean
  FileSettings fileSettings() throws IOException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(System.getProperty("settingsDir", "."), "service.properties"))) {
      properties.load(reader);
    }
    return new FileSettings(properties);
  }

  @Bean
  DataSourceFactory dataSourceFactory() {
    return new DataSourceFactory();
  }
}
