/*
 * Gathers contract files from MinIO and runs the compatibility check. validateContracts first
 * picks, for each service, the expectation and schema files in the release bucket that match the
 * version listed in the GitHub app versions file. For a stand, it then replaces those with any
 * file from the stand's bucket that is newer, or that belongs to a service not yet present. Next
 * it downloads each chosen file, parsing expectations as JSON and keeping schemas as text, tags
 * both with a version taken from the file name, and hands both maps to ContractsValidator. Missing
 * objects or buckets are skipped, and other storage errors become RuntimeException.
 */
package ru.hh.contract.validator.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.MinioException;
import io.minio.messages.Item;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ru.hh.contract.validator.config.LogbackConfigurator.TIMINGS_LOGGER_NAME;

import ru.hh.contract.validator.dto.AppVersion;
import ru.hh.contract.validator.dto.ContractValidationResultDto;
import ru.hh.metrics.timinglogger.Timings;
import ru.hh.test.contract.model.Expectations;

public class ContractValidationService {
  /**
   * This logger is configured by LogbackConfigurator at debug level with its own appender, so
   * stage timings stay out of the service log.
   */
  private static final Logger debugTimingsLogger = LoggerFactory.getLogger(TIMINGS_LOGGER_NAME);

  /**
   * Bucket holding released contracts. Stand buckets are instead named after the stand.
   */
  private final static String RELEASE_BUCKET = "contract-release";

  private final ObjectMapper jsonObjectMapper;
  private final MinioClient minioClient;
  private final GithubClient githubClient;
  private final ContractsValidator contractsValidator;

  public ContractValidationService(
      @Named("jsonObjectMapper") ObjectMapper jsonObjectMapper,
      MinioClient minioClient,
      GithubClient githubClient,
      ContractsValidator contractsValidator
  ) {
    this.jsonObjectMapper = jsonObjectMapper;
    this.minioClient = minioClient;
    this.githubClient = githubClient;
    this.contractsValidator = contractsValidator;
  }

  /**
   * Validates consumer-driven contracts: checks if the provider API definition is compatible with the contracts from consumers.
   * The validation fails if the provider no longer happy with at least one consumer.
   *
   * @param appVersionsBranch is used to get app versions from github
   * @param standName         if null, contracts are loaded only from contract-release minio bucket
   * @return list of validation results for every service
   */
  public List<ContractValidationResultDto> validateContracts(@Nullable String appVersionsBranch, @Nullable String standName) throws
      NoSuchAlgorithmException, InvalidKeyException, IOException {
    Timings.Builder timingsBuilder = new Timings.Builder();
    // The timer is started before GitHub and MinIO are called, and each stage below is tagged
    // after it finishes.
    Timings timings = timingsBuilder.withMetric("validateContracts").withLogger(debugTimingsLogger).start();
    Map<String, FileMetadata> expectationsMetadata = new HashMap<>(); //service name to consumer expectations metadata
    Map<String, FileMetadata> schemasMetadata = new HashMap<>(); //service name to provider api schema metadata
    // Fills both maps in place from the release bucket. This must run before the stand overrides,
    // because those compare modification times against the entries placed here.
    fillReleaseContractsMetadata(expectationsMetadata, schemasMetadata, appVersionsBranch);
    timings.timeWithDefaultTag("fillReleaseContractsMetadata");

    if (standName != null) {
      // For a stand named "alpha", the bucket is "alpha-contracts".
      String bucketName = standName + "-contracts";
      actualizeFilesMetadata(expectationsMetadata, getStandExpectationsMetadata(bucketName));
      timings.timeWithDefaultTag("actualizeFilesMetadata_expectationsMetadata");
      actualizeFilesMetadata(schemasMetadata, getStandSchemasMetadata(bucketName));
      timings.timeWithDefaultTag("actualizeFilesMetadata_schemasMetadata");
    }

    // A service whose file turns out to be missing at download time is left out of these maps
    // rather than failing the whole run.
    Map<String, SchemaData> serviceNameToSchema = new HashMap<>();
    Map<String, ExpectationsData> serviceNameToExpectations = new HashMap<>();
    //load file contents by metadata
    schemasMetadata.forEach((serviceName, metadata) -> getSchema(metadata.getFileName(), metadata.getBucket())
        .ifPresent(schema -> serviceNameToSchema.put(serviceName, new SchemaData(schema, getServiceVersion(metadata)))));
    timings.timeWithDefaultTag("fill_serviceNameToSchemas");

    // Expectations are parsed into the Expectations model, while schemas above are kept as raw
    // text. Both are downloaded one file at a time, in map iteration order.
    expectationsMetadata.forEach((serviceName, metadata) -> getJsonFile(metadata.getFileName(), metadata.getBucket(), Expectations.class)
        .ifPresent(expectations -> serviceNameToExpectations.put(serviceName, new ExpectationsData(expectations, getServiceVersion(metadata)))));
    timings.timeWithDefaultTag("fill_serviceNameToExpectations");

    // A service may appear in only one of the two maps, for example a schema with no published
    // expectations. How that case is judged is left to ContractsValidator.
    List<ContractValidationResultDto> contractValidationResults = contractsValidator.validateContracts(serviceNameToSchema, serviceNameToExpectations);
    timings.timeWithDefaultTag("validation");
    timings.timeWholeWithDefaultTag("validateContracts");
    return contractValidationResults;
  }

  /**
   * The version is the whole object path with ".json" and ".yaml" removed wherever they occur; for
   * example, "schema/search/1.4.yaml" gives "schema/search/1.4".
   */
  private String getServiceVersion(FileMetadata fileMetadata) {
    return fileMetadata.getFileName().replace(".json", "").replace(".yaml", "");
  }

  //map from serviceName to metadata
  private void actualizeFilesMetadata(Map<String, FileMetadata> originalMetadata, Map<String, FileMetadata> newMetadata) {
    // A stand entry replaces the existing one when the service has none yet or the stand file is
    // strictly newer. On equal times the existing entry is kept, and services found only in the
    // original map are left untouched.
    newMetadata.forEach((serviceName, standMetadata) -> {
      FileMetadata releaseFileMetadata = originalMetadata.get(serviceName);
      if (releaseFileMetadata == null || standMetadata.getLastModified().isAfter(releaseFileMetadata.getLastModified())) {
        originalMetadata.put(serviceName, standMetadata);
      }
    });
  }

  //contract-release bucket layout:
  //- /schema/<service>/<version>.yaml
  //- /expectation/<service>/<version>.json
  //only the versions listed in app versions are taken
  private void fillReleaseContractsMetadata(Map<String, FileMetadata> expectationsMetadata,
                                            Map<String, FileMetadata> schemasMetadata,
                                            String appVersionsBranch) throws IOException, NoSuchAlgorithmException,
      InvalidKeyException {
    // Services missing from this map are never looked up, even if their files exist in the bucket.
    Map<String, AppVersion> appVersions = githubClient.getAppVersions(appVersionsBranch);
    // The whole release bucket is listed once and indexed by object name, so each per-service
    // lookup below is a map get rather than a storage call.
    Map<String, Item> releaseFileNameToItem = getBucketFilesInfo(RELEASE_BUCKET).stream().collect(Collectors.toMap(Item::objectName, item -> item));
    for (Map.Entry<String, AppVersion> appVersionEntry : appVersions.entrySet()) {
      String serviceName = appVersionEntry.getKey();
      String serviceVersion = appVersionEntry.getValue().getVersion();

      // For example, service "search" at version "1.4" gives "expectation/search/1.4.json". A
      // version with no matching object leaves the service out of that map.
      String expectationFileName = "expectation/%s/%s.json".formatted(serviceName, serviceVersion);
      Item expectationFileItem = releaseFileNameToItem.get(expectationFileName);
      if (expectationFileItem != null) {
        expectationsMetadata.put(serviceName, new FileMetadata(expectationFileName, RELEASE_BUCKET, expectationFileItem.lastModified()));
      }

      String schemaFileName = "schema/%s/%s.yaml".formatted(serviceName, serviceVersion);
      Item schemaFileItem = releaseFileNameToItem.get(schemaFileName);
      if (schemaFileItem != null) {
        schemasMetadata.put(serviceName, new FileMetadata(schemaFileName, RELEASE_BUCKET, schemaFileItem.lastModified()));
      }
    }
  }

  //<stand>-contracts bucket layout:
  //- /schema/<service>/<version>.yaml
  //- /expectation/<service>/<version>.json
  //for every service the most recently modified file is taken
  private Map<String, FileMetadata> getStandExpectationsMetadata(String bucketName) throws IOException,
      NoSuchAlgorithmException, InvalidKeyException {
    Map<String, FileMetadata> standExpectationsMetadata = new HashMap<>();
    // The listing is limited to the "expectation" prefix and is recursive, so objects in every
    // service folder are returned.
    List<Item> expectationFiles = getBucketFilesInfo(bucketName, "expectation");
    for (Item expectationFile : expectationFiles) {
      String objectName = expectationFile.objectName();
      // "expectation/search/1.4.json" yields "search/1.4.json" and then the service "search". An
      // object with no slash after the prefix makes indexOf return -1, and substring then throws.
      String serviceAndFileName = objectName.substring("expectation/".length());
      String serviceName = serviceAndFileName.substring(0, serviceAndFileName.indexOf("/"));
      FileMetadata expectationFileMetadata = standExpectationsMetadata.get(serviceName);
      // Across the versions of one service, the latest lastModified wins; ties keep whichever
      // object was listed first.
      if (expectationFileMetadata == null || expectationFile.lastModified().isAfter(expectationFileMetadata.getLastModified())) {
        standExpectationsMetadata.put(serviceName, new FileMetadata(objectName, bucketName, expectationFile.lastModified()));
      }
    }
    return standExpectationsMetadata;
  }

  /**
   * Applies the same newest-file-per-service selection as for expectations, but to the "schema"
   * prefix.
   */
  private Map<String, FileMetadata> getStandSchemasMetadata(String bucketName) throws IOException, NoSuchAlgorithmException,
      InvalidKeyException {
    List<Item> schemaFiles = getBucketFilesInfo(bucketName, "schema");
    Map<String, FileMetadata> standSchemasMetadata = new HashMap<>();
    for (Item schemaFile : schemaFiles) {
      String objectName = schemaFile.objectName();
      String serviceAndFileName = objectName.substring("schema/".length());
      String serviceName = serviceAndFileName.substring(0, serviceAndFileName.indexOf("/"));
      FileMetadata schemaFileMetadata = standSchemasMetadata.get(serviceName);

      if (schemaFileMetadata == null || schemaFile.lastModified().isAfter(schemaFileMetadata.getLastModified())) {
        standSchemasMetadata.put(serviceName, new FileMetadata(objectName, bucketName, schemaFile.lastModified()));
      }
    }
    return standSchemasMetadata;
  }

  /**
   * Reads the whole object as a UTF-8 string. The response is closed by try-with-resources, and
   * read errors are rethrown unchecked.
   */
  private Optional<String> getSchema(String fileName, String bucket) {
    Optional<GetObjectResponse> response = getFile(fileName, bucket);
    if (response.isEmpty()) {
      return Optional.empty();
    }
    try (GetObjectResponse object = response.get()) {
      return Optional.of(IOUtils.toString(object, StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private <T> Optional<T> getJsonFile(String fileName, String bucket, Class<T> valueType) {
    Optional<GetObjectResponse> response = getFile(fileName, bucket);
    if (response.isEmpty()) {
      return Optional.empty();
    }
    try {
      // Jackson reads straight from the object stream into the requested type. A read or parse
      // failure becomes a RuntimeException, so one malformed expectations file fails the whole
      // validation.
      return Optional.of(jsonObjectMapper.readValue(response.get(), valueType));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns empty only for the MinIO error codes "NoSuchKey" and "NoSuchBucket". Any other
   * storage, network or signing failure is wrapped in a RuntimeException whose message names the
   * file and bucket.
   */
  private Optional<GetObjectResponse> getFile(String fileName, String bucket) {
    try {
      GetObjectArgs getObjectArgs = GetObjectArgs.builder().bucket(bucket).object(fileName).build();
      return Optional.of(minioClient.getObject(getObjectArgs));
    } catch (MinioException | IOException e) {
      //don't throw the exception if the file or the bucket is missing
      if (e instanceof ErrorResponseException && List.of("NoSuchKey", "NoSuchBucket").contains(((ErrorResponseException) e).errorResponse().code())) {
        return Optional.empty();
      } else {
        throw new RuntimeException("Unable to get file %s in bucket %s. %s".formatted(fileName, bucket, e.getMessage()), e);
      }
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      throw new RuntimeException("Unable to get file %s in bucket %s. %s".formatted(fileName, bucket, e.getMessage()), e);
    }
  }

  /**
   * Lists every object in the bucket, with no prefix filter.
   */
  private List<Item> getBucketFilesInfo(String bucket) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
    return getBucketFilesInfo(bucket, null);
  }

  private List<Item> getBucketFilesInfo(String bucket, @Nullable String folderName) throws IOException,
      NoSuchAlgorithmException, InvalidKeyException {
    List<Item> files = new ArrayList<>();
    // recursive(true) makes the listing return objects at every depth, instead of stopping at the
    // first "/" level.
    ListObjectsArgs.Builder builder = ListObjectsArgs.builder().bucket(bucket).recursive(true);
    if (folderName != null) {
      builder.prefix(folderName);
    }
    ListObjectsArgs listObjectsArgs = builder.build();
    Iterable<Result<Item>> listObjects = minioClient.listObjects(listObjectsArgs);
    // Errors surface item by item during iteration. A missing bucket or key ends the listing with
    // an empty list, dropping any items already collected.
    for (Result<Item> result : listObjects) {
      try {
        files.add(result.get());
      } catch (MinioException e) {
        //don't throw the exception if the file or the bucket is missing
        if (e instanceof ErrorResponseException && List.of("NoSuchKey", "NoSuchBucket").contains(((ErrorResponseException) e).errorResponse().code())) {
          return List.of();
        } else {
          throw new RuntimeException(e);
        }
      }
    }
    return files;
  }
}
