/*
 * Starts the validator web application. It builds a Jersey-enabled application limited to this
 * package and bound at the root path, then runs it with the production configuration.
 */
package ru.hh.contract.validator;

import ru.hh.contract.validator.config.ProdConfig;
import ru.hh.nab.starter.NabApplication;

public class App {
  public static void main(String[] args) {
    buildApplication().run(ProdConfig.class);
  }

  static NabApplication buildApplication() {
    return NabApplication.builder()
        .configureJersey()
        .addAllowedPackages("ru.hh.contract.validator")
        .bindToRoot()
        .build();
  }
}
