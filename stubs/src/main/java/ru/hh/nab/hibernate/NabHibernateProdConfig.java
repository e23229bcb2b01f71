package ru.hh.nab.hibernate;

import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for nab's NabHibernateProdConfig: the service has no Hibernate beans to be given.
 */
@Configuration
public class NabHibernateProdConfig {
}
