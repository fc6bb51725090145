package fi.lorvodex.eid.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.lorvodex.eid.common.LocaleProvider;
import fi.lorvodex.eid.common.config.ConfigLoader;
import fi.lorvodex.eid.common.exception.GUIException;
import fi.lorvodex.eid.gui.GUIApplication;
import fi.lorvodex.eid.gui.exception.GUITimeoutException;
import fi.lorvodex.eid.rest.exception.StatusCodeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class to provide some boilerplate
 */
public abstract class BaseRestController implements HttpEndpoint {
    private static final Logger logger = Logger.getLogger(BaseRestController.class.getName());

    protected final ObjectMapper objectMapper = new ObjectMapper();

    public BaseRestController() {
        // A single JSON value is accepted where an array or collection is expected. Unknown fields
        // fail parsing, which parseBody reports as 400.
        objectMapper
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
        ;
    }

    /**
     * Get window handle for gui operations, note that you must close this
     * even if you dont intend to use it with a try finally
     *
     * @param locale locale to set
     * @return window handle with timeout
     * @exception GUIException if creation failed
     */
    protected GUIApplication.GUIWindowHandle acquireHandle(Locale locale) throws GUIException {
        try {
            long timeout = ConfigLoader.getInstance().getApplicationProperties().getRestWindowHandleTimeoutSec();
            // A negative configured timeout is treated as zero. A timeout maps to 401 carrying the
            // localized busy message.
            return GUIApplication.getWindowHandle(locale, Math.max(0L, timeout), TimeUnit.SECONDS);
        } catch (GUITimeoutException err) {
            // The response is prepared here; doRestOperation returns it unchanged.
            throw new StatusCodeException("Timeout", err,
                    ResponseEntity.build(
                            LocaleProvider.formatMessage("ERROR_WINDOW_BUSY"),
                            HttpStatus.UNAUTHORIZED));
        }
    }

    /**
     * Wrap operation and print its begin and end with status
     *
     * @param request request to handle
     * @param handler operation to invoke
     * @return responses based on operation status
     */
    @SuppressWarnings("squid:S1181")
    protected ResponseEntity<?> doRestOperation(HTTPRequest request, RestOperation<?> handler) {
        // StatusCodeException is caught first so its prepared response is returned instead of a
        // generic 500. logEnd runs only on success; failures log just the exception.
        try {
            logStart(request);
            ResponseEntity<?> res = handler.doOperation();
            logEnd(request, res);
            return res;
        } catch (StatusCodeException err) {
            // Thrown by parseBody and acquireHandle
            ResponseEntity<?> response = err.getResponse();
            logger.log(Level.SEVERE, "Operation failed", err);
            return response;
        } catch (GUIException e) {
            // This might be better to be not logged as severe as it has user messages
            ResponseEntity<?> response = ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR);
            logger.log(Level.WARNING, "Operation failed", e);
            return response;
        } catch (Exception e) {
            // Unhandled exception in impl
            ResponseEntity<?> response = ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR);
            logger.log(Level.SEVERE, "Unexpected error", e);
            return response;
        }
    }

    /**
     * Log response info
     *
     * @param request request completed
     * @param response response for the request
     */
    protected void logEnd(HTTPRequest request, ResponseEntity<?> response) {
        logger.info(String.format("HTTP: %s (%s), response %s", request.getRequestURI(), request.getMethod(), response.getStatus().getValue()));
    }

    /**
     * Log request info
     *
     * @param request request to handle
     */
    protected void logStart(HTTPRequest request) {
        logger.info(String.format("HTTP: %s (%s)", request.getRequestURI(), request.getMethod()));
    }

    /**
     * Pick requested languageCode from either the given value or the
     * query param, if neither found, return null. Prefer the given value
     *
     * @param languageCode languageCode from request
     * @param request request to check from
     * @return Locale if either found, null otherwise
     */
    protected Locale lookupLocale(String languageCode, HTTPRequest request) {
        // The explicit value wins over the query parameter, and blank counts as absent.
        // Underscores become hyphens, so "fi_FI" is read as tag "fi-FI".
        if (languageCode != null && !languageCode.isBlank()) {
            return Locale.forLanguageTag(languageCode.trim().replace('_', '-'));
        }
        languageCode = request.getQueryParameter("languageCode");
        if (languageCode != null && !languageCode.isBlank()) {
            return Locale.forLanguageTag(languageCode.trim().replace('_', '-'));
        }
        return null;
    }

    /**
     * Convenience function to parse request body
     *
     * @param request request to get body from
     * @param clazz class to create
     * @return parsed body
     * @param <T> type of body
     * @exception StatusCodeException if something in parsing fails
     */
    protected <T> T parseBody(HTTPRequest request, Class<T> clazz) throws StatusCodeException {
        // Try-with-resources closes the body stream. The body can be taken only once per request,
        // so call this at most once. JsonProcessingException extends IOException and must stay
        // first: malformed JSON gives 400, other I/O failures give 500.
        try (InputStream in = request.getRequestBody()) {
            return objectMapper.readValue(in, clazz);
        } catch (JsonProcessingException e) {
            throw new StatusCodeException("Error parsing request body", e,
                    HttpStatus.BAD_REQUEST);
        } catch (IOException e) {
            throw new StatusCodeException("Error parsing request body", e,
                    HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            throw new StatusCodeException("Error parsing request body", e,
                    HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Lets subclasses pass a lambda to doRestOperation, which turns any exception it throws into a
     * response.
     */
    protected interface RestOperation<U> {
        /**
         * Assist function to implement different REST methods
         * without too much boilerplate
         *
         * @return response body
         * @exception Exception if REST request failed
         */
        ResponseEntity<U> doOperation() throws Exception;
    }
}
