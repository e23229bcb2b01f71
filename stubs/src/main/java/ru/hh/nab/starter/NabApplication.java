package ru.hh.nab.starter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.hh.nab.common.properties.FileSettings;

/**
 * Stand-in for nab's NabApplication: creates the Spring context of the given config and serves its
 * {@link Path} beans from the allowed packages over HTTP with Jersey, at the root path, on the port
 * of the setting http.port.
 */
public class NabApplication {
  private final List<String> allowedPackages;

  private NabApplication(List<String> allowedPackages) {
    this.allowedPackages = allowedPackages;
  }

  public static Builder builder() {
    return new Builder();
  }

  public AnnotationConfigApplicationContext run(Class<?>... configs) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(configs);
    ResourceConfig resourceConfig = new ResourceConfig(JacksonFeature.class).property(ServerProperties.WADL_FEATURE_DISABLE, true);
    context.getBeansWithAnnotation(Path.class).values().stream()
        .filter(bean -> allowedPackages.stream().anyMatch(bean.getClass().getPackageName()::startsWith))
        .forEach(resourceConfig::register);
    int port = context.getBean(FileSettings.class).getInteger("http.port", 8080);
    JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), resourceConfig);
    return context;
  }

  public static class Builder {
    private final List<String> allowedPackages = new ArrayList<>();

    public Builder configureJersey() {
      return this;
    }

    public Builder addAllowedPackages(String... packages) {
      allowedPackages.addAll(List.of(packages));
      return this;
    }

    /**
     * The stand-in serves its resources at the root path only.
     */
    public Builder bindToRoot() {
      return this;
    }

    public NabApplication build() {
      return new NabApplication(List.copyOf(allowedPackages));
    }
  }
}
