/*
 * Immutable value describing one stored contract object: its path, the bucket it lives in, and its
 * last-modified time. The validation service compares these times to choose the newest file for
 * each service.
 */
package ru.hh.contract.validator.service;

import com.google.common.base.Objects;

import java.time.ZonedDateTime;

public class FileMetadata {
  private final String fileName;
  private final String bucket;
  private final ZonedDateTime lastModified;

  public FileMetadata(String fileName, String bucket, ZonedDateTime lastModified) {
    this.fileName = fileName;
    this.bucket = bucket;
    this.lastModified = lastModified;
  }

  public String getFileName() {
    return fileName;
  }

  public String getBucket() {
    return bucket;
  }

  public ZonedDateTime getLastModified() {
    return lastModified;
  }

  /**
   * Equality and the hash code both use all three fields, so two entries for the same path differ
   * if their buckets or modification times differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileMetadata that = (FileMetadata) o;
    return Objects.equal(fileName, that.fileName) && Objects.equal(lastModified, that.lastModified) && Objects.equal(
        bucket,
        that.bucket
    );
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(fileName, lastModified, bucket);
  }
}
