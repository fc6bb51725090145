package fi.lorvodex.eid.rest;

import java.io.InputStream;
import java.net.URI;

/**
 * Custom interface to avoid dependency to sun httpserver spi
 */
public interface HttpEndpoint {
    /**
     * @return Valid method for this endpoint
     */
    String[] getAllowedMethods();

    /**
     * @return URI that will serve as contextPath
     */
    String getRequestURI();

    /**
     * @param request request to handle
     * @return response with status and body to report
     */
    ResponseEntity<?> handleRequest(HTTPRequest request);

    interface HTTPRequest {
        String getMethod();

        InputStream getRequestBody();

        URI getRequestURI();

        String[] getRequestHeaders(String header);

        String getRequestHeader(String header);

        String getQueryParameter(String name);

        String[] getQueryParameters(String name);
    }
}
