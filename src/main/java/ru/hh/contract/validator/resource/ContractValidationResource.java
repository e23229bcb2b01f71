/*
 * HTTP entry point for contract validation. Each of the two POST endpoints checks its query
 * parameter and calls ContractValidationService with either a branch or a stand name. It then
 * turns the list of per-service results into a response. A blank parameter gets 400 with a plain
 * message, any result with errors gets 400 with those results as the JSON body, and 200 with no
 * body means every service passed.
 */
package ru.hh.contract.validator.resource;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.hh.contract.validator.dto.ContractValidationResultDto;
import ru.hh.contract.validator.service.ContractValidationService;

@Path("/contract/validate")
@Produces(MediaType.APPLICATION_JSON)
public class ContractValidationResource {

  private final static Logger logger = LoggerFactory.getLogger(ContractValidationResource.class);

  private final ContractValidationService contractValidationService;

  public ContractValidationResource(ContractValidationService contractValidationService) {
    this.contractValidationService = contractValidationService;
  }

  @POST
  @Path("/release")
  public Response validateOnRelease(@QueryParam("branch") String branch) throws NoSuchAlgorithmException, IOException, InvalidKeyException {
    // Blank covers null, empty and whitespace-only values, so a missing query parameter is
    // rejected here before any GitHub or MinIO call.
    if (StringUtils.isBlank(branch)) {
      return Response.status(BAD_REQUEST).entity("Branch was not specified").build();
    }
    // A null stand name makes the service read only the release bucket, with app versions taken
    // from the given branch.
    List<ContractValidationResultDto> validationReports = contractValidationService.validateContracts(branch, null);
    return buildResponse(validationReports);
  }

  @POST
  @Path("/stand")
  public Response validateOnStand(@QueryParam("standName") String standName) throws NoSuchAlgorithmException, InvalidKeyException, IOException {
    if (StringUtils.isBlank(standName)) {
      return Response.status(BAD_REQUEST).entity("Stand name was not specified").build();
    }
    // Stand checks always take app versions from the master branch, then let newer files in the
    // stand's own bucket override the release ones.
    List<ContractValidationResultDto> validationReports = contractValidationService.validateContracts("master", standName);
    return buildResponse(validationReports);
  }

  /**
   * Builds response with the following logic: <br>
   * - if there are no errors, returns status 200<br>
   * - otherwise, returns report for every service with errors in json format with status 400
   */
  public static Response buildResponse(List<ContractValidationResultDto> contractValidationResults) {
    // Only exceptions thrown while scanning the results are caught here. Failures inside
    // validateContracts happen before this method is called and propagate to the caller unchanged.
    try {
      List<ContractValidationResultDto> reportsWithErrors = new ArrayList<>();
      for (ContractValidationResultDto validationResultDto : contractValidationResults) {
        // Each failing result is logged separately at WARN. For example, two failing services out
        // of five produce two log lines and a two-element response body.
        if (validationResultDto.hasErrors()) {
          logger.warn(validationResultDto.getMessages().toString());
          reportsWithErrors.add(validationResultDto);
        }
      }

      if (reportsWithErrors.isEmpty()) {
        return Response.ok().build();
      } else {
        return Response.status(BAD_REQUEST).entity(reportsWithErrors).build();
      }
    } catch (IllegalArgumentException e) {
      logger.error("Error during contract validation", e);
      return Response.status(BAD_REQUEST).entity(e.getMessage()).build();
    }
  }
}
