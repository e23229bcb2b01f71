/*
 * Production Spring configuration. It pulls in the base, Hibernate and HTTP client configurations,
 * exposes a routing data source over the master database, and builds the MinIO client through
 * which the validation service lists and reads contract files.
 */
package ru.hh.contract.validator.config;

import io.minio.MinioClient;
import io.minio.http.HttpUtils;

import javax.sql.DataSource;

import okhttp3.OkHttpClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import ru.hh.nab.common.properties.FileSettings;
import ru.hh.nab.datasource.DataSourceFactory;
import ru.hh.nab.hibernate.MappingConfig;
import ru.hh.nab.hibernate.NabHibernateProdConfig;
import ru.hh.nab.hibernate.datasource.RoutingDataSource;
import ru.hh.nab.jclient.NabJClientConfig;
import ru.hh.nab.starter.NabProdConfig;

@Configuration
@Import({NabProdConfig.class, CommonConfig.class, NabHibernateProdConfig.class, NabJClientConfig.class})
public class ProdConfig {

  @Bean
  DataSource dataSource(DataSourceFactory dataSourceFactory, FileSettings fileSettings) {
    // Only one data source, named "master", is created from the file settings, and the routing
    // wrapper is given it as its sole target.
    DataSource masterDataSource = dataSourceFactory.create("master", false, fileSettings);
    return new RoutingDataSource(masterDataSource);
  }

  @Bean
  MappingConfig mappingConfig() {
    return new MappingConfig();
  }

  @Bean
  MinioClient minioClient(FileSettings fileSettings) {
    // The endpoint and both credentials are read with getNotEmptyOrThrow, while the timeout below
    // is optional.
    String minioUrl = fileSettings.getNotEmptyOrThrow("minio.url");
    String minioAccessKey = fileSettings.getNotEmptyOrThrow("minio.accessKey");
    String minioSecretKey = fileSettings.getNotEmptyOrThrow("minio.secretKey");

    // The timeout defaults to 5000 when unset, and the same value is passed as all three timeouts
    // of the OkHttp client that MinIO's helper builds.
    int connectionTimeout = fileSettings.getInteger("minio.connectionTimeout", 5000);
    OkHttpClient okHttpClient = HttpUtils.newDefaultHttpClient(connectionTimeout, connectionTimeout, connectionTimeout);

    return MinioClient.builder()
        .endpoint(minioUrl)
        .credentials(minioAccessKey, minioSecretKey)
        .httpClient(okHttpClient)
        .build();
  }
}
