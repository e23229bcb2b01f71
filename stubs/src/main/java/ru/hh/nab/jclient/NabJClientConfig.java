package ru.hh.nab.jclient;

import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for nab's NabJClientConfig: the service uses no jclient beans.
 */
@Configuration
public class NabJClientConfig {
}
