package ru.hh.nab.hibernate;

/**
 * Stand-in for nab's MappingConfig: the service maps no entities.
 */
public class MappingConfig {
}
