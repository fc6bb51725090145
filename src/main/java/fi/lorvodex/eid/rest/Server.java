/*
 * Runs a small JSON-over-HTTP server on the loopback interface, built on the JDK's com.sun
 * HttpServer. The private constructor binds the port, picks a worker executor from configuration
 * and registers every HttpEndpoint found through ServiceLoader, each under its own request URI
 * with its own HttpHandlerImpl; start() then begins accepting and stop() tears both down. For each
 * exchange the handler adds the Server and configured headers, answers CORS preflights, checks the
 * method against the endpoint's allowed list, wraps the exchange in an HTTPRequestImpl and
 * serializes the returned ResponseEntity with Jackson. A throw or a null result from an endpoint
 * is turned into a 500 response instead of leaving the handler.
 */
package fi.lorvodex.eid.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fi.lorvodex.eid.common.config.ApplicationProperties;
import fi.lorvodex.eid.common.config.ConfigLoader;
import fi.lorvodex.eid.common.exception.InvalidConfigException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Minimal implementation of http server in java
 */
public class Server {
    private static final Logger logger = Logger.getLogger(Server.class.getName());

    /**
     * Bound in the constructor, but it accepts no requests until start() is called.
     */
    private final HttpServer server;
    /**
     * Runs every exchange handler; shut down together with the server in stop().
     */
    private final ExecutorService executor;

    /**
     * Any failure after the bind stops what was already created before throwing, so a failed
     * construction does not leave the port held.
     */
    private Server(int port) throws IOException, InvalidConfigException {

        // Only the loopback address is bound, so the server is reachable from the local machine
        // only.
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);

        try {
            // HttpServer treats a backlog of zero or less as the system default, so negative
            // configured values end up as that default.
            server = HttpServer.create(addr, Math.max(0, ApplicationProperties.getInstance().getRestServerBacklog()));
            logger.fine("Address " + addr + " bound ok");
        } catch (BindException err) { //NOSONAR This is kinda the best msg we can have
            // A BindException here usually means the port is already in use, for example by a
            // second running copy.
            throw new InvalidConfigException("Can't bind " + addr + " is another instance of this application running?", err);
        }

        // Worker count maps to an executor: 0 gives an unbounded cached pool, 1 a single thread,
        // and n > 1 a fixed pool of n threads; for example 4 gives four threads.
        int workers = ApplicationProperties.getInstance().getRestServerWorkers();

        if (workers < 0) {
            // The server is stopped directly here because the executor field is not yet assigned,
            // so stop() cannot be used.
            server.stop(0);
            throw new InvalidConfigException("Non-positive worker count");
        } else if (workers == 0) {
            executor = Executors.newCachedThreadPool();
        } else if (workers == 1) {
            executor = Executors.newSingleThreadScheduledExecutor();
        } else {
            executor = Executors.newFixedThreadPool(workers);
        }

        logger.finest("Using executor of size " + (workers == 0 ? "<unlimited>" : Integer.valueOf(workers)));

        // Must be set before start(), or HttpServer falls back to its own default executor.
        server.setExecutor(executor);

        // Load all urls for register.
        ServiceLoader<HttpEndpoint> loader = ServiceLoader.load(HttpEndpoint.class);
        // Endpoints are found through the standard ServiceLoader provider lookup, so each
        // implementation must be declared as a service provider of HttpEndpoint.
        Iterator<HttpEndpoint> iter = loader.iterator();
        // A server with no endpoints is treated as a configuration error rather than started
        // empty.
        if (!iter.hasNext()) {
            stop();
            throw new InvalidConfigException("No registered services found for " + HttpEndpoint.class);
        }

        while (iter.hasNext()) {
            HttpEndpoint endpoint = iter.next();
            try {
                logger.finest("Registered endpoint " + endpoint.getRequestURI() + ", impl " + endpoint.getClass());

                // Each endpoint's getRequestURI becomes its context path; HttpServer rejects an
                // invalid or already registered path with an exception, which is caught below.
                server.createContext(endpoint.getRequestURI(), new HttpHandlerImpl(endpoint));
            } catch (Exception err) {
                // Stops the already bound server and its executor before reporting which endpoint
                // could not be registered.
                stop();
                throw new InvalidConfigException("Failed to create endpoint " + endpoint.getClass(), err);
            }
        }

    }

    /**
     * Create instance of server with configured params
     *
     * @param port port to bind on the loopback address
     * @return server handle
     * @exception InvalidConfigException if some config params could not be resolved properly
     * @exception IOException bind failed
     */
    public static Server getInstance(int port) throws InvalidConfigException, IOException {
        // Each call builds and binds a new server; there is no shared instance.
        return new Server(port);
    }

    /**
     * Start accepting requests
     */
    public void start() {
        // Starts dispatching exchanges to the executor set in the constructor.
        server.start();
        logger.info("Server started at " + server.getAddress());
    }

    /**
     * Stop the server immediately and shut down its workers
     */
    public void stop() {
        try {
            // A delay of zero closes open exchanges at once instead of waiting for them to finish.
            server.stop(0);
        } finally {
            // Runs in finally so the worker threads are interrupted even when stopping the server
            // throws.
            executor.shutdownNow();
        }
    }

    @Override
    public String toString() {
        return "Server{" +
                "localAddress=" + server.getAddress() +
                '}';
    }


    /**
     * One instance per registered endpoint; it adapts HttpExchange to the endpoint's HTTPRequest
     * and ResponseEntity types and writes the result as JSON.
     */
    private static class HttpHandlerImpl implements HttpHandler {

        /**
         * Shared by all handlers; it only serializes response bodies here.
         */
        private static final ObjectMapper objectMapper;
        /**
         * Sentinel body that marks a status-only response, kept apart from null so that a null
         * body can still be written as JSON.
         */
        private static final Object EMPTY_BODY_SAFEGUARD = new Object();

        static {
            // No need for indentation here
            objectMapper = new ObjectMapper()
                    .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        }

        private final HttpEndpoint endpoint;
        private final Map<String, List<String>> headers;

        /**
         * The extra response headers are fetched once, when the handler is created at
         * registration.
         */
        public HttpHandlerImpl(HttpEndpoint endpoint) {
            this.endpoint = endpoint;
            this.headers = ApplicationProperties.getInstance().getRestResponseHeaders();
        }

        /**
         * Takes the version from the jar manifest of the ConfigLoader package, trying the
         * implementation version first, then the specification version, and sends the bare name
         * when neither is set.
         */
        private void addServerHeader(HttpExchange exchange) {
            String version = ConfigLoader.class.getPackage().getImplementationVersion();
            if (version == null || version.isEmpty()) {
                version = ConfigLoader.class.getPackage().getSpecificationVersion();
            }
            if (version == null || version.isEmpty()) {
                exchange.getResponseHeaders().set("Server", "lorvodex-eid-reader");
            } else {
                exchange.getResponseHeaders().set("Server", "lorvodex-eid-reader/" + version);
            }
        }

        /**
         * Each exit path ends by closing the response body, and the finally block closes it once
         * more so the connection is not left open.
         */
        @Override
        @SuppressWarnings("squid:S1181") // This is a generic server and thus we want to survive
        // Any structure or test pattern would become repetitive with same issue
        public void handle(HttpExchange exchange) throws IOException {
            logger.info("HTTP: " + exchange.getRequestURI() + " (" + exchange.getRequestMethod() + ")");

            // Cleanup
            try {
                addServerHeader(exchange);

                // Add configured headers
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    // Values are appended with add, so a configured header with several values is
                    // sent once per value, next to any header already set, such as Server.
                    for (String value : header.getValue()) {
                        exchange.getResponseHeaders().add(header.getKey(), value);
                    }
                }

                // CORS preflight
                if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
                    // Preflight is answered here for any endpoint before the method check, with
                    // 204 when CORS is enabled and 405 when it is not.
                    if (ApplicationProperties.getInstance().isRestServerCorsEnabled()) {
                        handlePreflight(exchange);
                        exchange.getResponseBody().close();
                        return;
                    } else {
                        logger.warning("Cors request, but CORS is disabled");
                        // A length of -1 tells HttpExchange that no response body follows.
                        exchange.sendResponseHeaders(HttpStatus.METHOD_NOT_ALLOWED.getValue(), -1);
                        exchange.getResponseBody().close();
                        return;
                    }
                }

                // CORS headers are added before the method check, so a 405 answer below also
                // carries them.
                if (ApplicationProperties.getInstance().isRestServerCorsEnabled()) {
                    // CORS simple request
                    handleSimple(exchange);
                }

                // Check that the request method is allowed for this endpoint
                boolean methodOk = false;
                // Method names are compared ignoring case, so "get" matches an allowed "GET".
                for (String method : endpoint.getAllowedMethods()) {
                    if (method.equalsIgnoreCase(exchange.getRequestMethod())) {
                        methodOk = true;
                        break;
                    }
                }
                if (!methodOk) {
                    logger.warning("Invalid HTTP method " + exchange.getRequestMethod());
                    exchange.sendResponseHeaders(HttpStatus.METHOD_NOT_ALLOWED.getValue(), -1L);
                    exchange.getResponseBody().close();
                    return;
                }

                // All is good, proceed to handle actual response
                ResponseEntity<?> response = null;
                try {
                    // A fresh request wrapper per exchange parses the query once and allows the
                    // body to be taken only once.
                    HttpEndpoint.HTTPRequest req = new HTTPRequestImpl(exchange);
                    response = endpoint.handleRequest(req);
                    logger.finest(() -> "Endpoint " + endpoint + " completed");

                    // A null response falls through to the 500 answer below.
                    if (null == response) {
                        // Answered below with an internal server error
                        logger.severe("Invalid endpoint implementation " + endpoint + ", null response");
                    }
                } catch (Exception | OutOfMemoryError err) { //NOSONAR OOM is not recoverable, but we can survive enough to try to clean up
                    // Log errors from downstream, the request is answered with an internal server error
                    logger.log(Level.WARNING, "Uncaught exception in response handler", err);
                } catch (Error err) {
                    logger.log(Level.SEVERE, "Uncaught error in response handler, this is probably caused by GraalVM configuration", err);
                } catch (Throwable err) {
                    logger.log(Level.SEVERE, "Uncaught error in response handler", err);
                }

                // Reached both when the endpoint returned null and when it threw, since response
                // stays null in that case.
                if (null == response) {
                    exchange.sendResponseHeaders(HttpStatus.INTERNAL_SERVER_ERROR.getValue(), -1);
                    exchange.getResponseBody().close();
                    return;
                }

                // A null status is still written, but with 500 in its place.
                if (null == response.getStatus()) {
                    // Written below as an internal server error
                    logger.severe("Invalid endpoint implementation " + endpoint + ", null response status");
                }

                // A status-only response passes the sentinel so that writeBody sends headers
                // without a body; otherwise the body, even null, is serialized.
                writeBody(exchange, response.isBodyEmpty() ? EMPTY_BODY_SAFEGUARD : response.getBody(),
                        response.getStatus() == null ? HttpStatus.INTERNAL_SERVER_ERROR : response.getStatus());

            } finally {
                // Once again, try to close stream to prevent connection leak
                exchange.getResponseBody().close();
            }

        }

        /**
         * Handle CORS preflight, shared with the configured origins only
         *
         * @param exchange exchange to handle
         * @exception IOException send failed
         */
        protected void handlePreflight(HttpExchange exchange) throws IOException {
            // Get desired origin, * or none
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            // A request without Origin gets a wildcard origin, while an Origin missing from the
            // configured list gets no Allow-Origin header at all, though the 204 is still sent.
            if (origin == null) {
                // Request without Origin, e.g. from a plain http client
                logger.fine("Origin missing from request");
                origin = "*";
            } else if (!ApplicationProperties.getInstance().getRestCorsAllowedOrigins().contains(origin)) {
                logger.warning("Origin " + origin + " is not allowed");
                origin = null;
            }

            // Who we share things with
            if (origin != null)
                exchange.getResponseHeaders().set("Access-Control-Allow-Origin", origin);

            // Methods allowed for this endpoint
            String methods = String.join(",", endpoint.getAllowedMethods());
            // Lists this endpoint's allowed methods joined by commas, for example "GET,POST".
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", methods);

            // Maximum cache age
            exchange.getResponseHeaders().set("Access-Control-Max-Age", String.valueOf(ApplicationProperties.getInstance().getRestCorsMaxAge()));

            // "Access-Control-Request-Headers" only if set
            if (exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers") != null) {
                // Allow any requested headers
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
            }

            // The preflight is always answered 204 with no body, whatever the origin check found.
            exchange.sendResponseHeaders(204, -1);
        }

        /**
         * Set simple CORS headers
         *
         * @param exchange exchange to handle
         * @exception IOException send failed
         */
        protected void handleSimple(HttpExchange exchange) throws IOException {
            // Uses the same origin rule as the preflight: absent gives a wildcard, unlisted gives
            // no Allow-Origin header.
            String origin = exchange.getRequestHeaders().getFirst("Origin");
            if (origin == null) {
                logger.fine("Origin missing from request");
                origin = "*";
            } else if (!ApplicationProperties.getInstance().getRestCorsAllowedOrigins().contains(origin)) {
                logger.warning("Origin " + origin + " is not allowed");
                origin = null;
            }

            // Who we share things with
            if (origin != null)
                exchange.getResponseHeaders().set("Access-Control-Allow-Origin", origin);

            //The following line is not required in simple CORS requests
            if (ApplicationProperties.getInstance().getRestCorsMaxAge() > 0) {
                // Unlike the preflight, Max-Age is sent here only when the configured value is
                // above zero.
                exchange.getResponseHeaders().set("Access-Control-Max-Age", String.valueOf(ApplicationProperties.getInstance().getRestCorsMaxAge()));
            }
            // "Access-Control-Request-Headers" only if set
            if (exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers") != null) {
                // Any requested headers are allowed with a wildcard rather than echoed back.
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
            }
        }

        /**
         * Write body if any
         *
         * @param exchange exchange to handle
         * @param response body to write, EMPTY_BODY_SAFEGUARD if none
         * @param status   status to set
         * @exception IOException if send failed
         */
        private void writeBody(HttpExchange exchange, Object response, HttpStatus status) throws IOException {
            // Compared by identity, so only the sentinel object itself means "no body".
            if (response == EMPTY_BODY_SAFEGUARD) {
                // No response
                exchange.sendResponseHeaders(status == null ? HttpStatus.INTERNAL_SERVER_ERROR.getValue() : status.getValue(), -1L);
                exchange.getResponseBody().close();
            } else {
                // Buffer response for easier size parsing
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    // The whole body is buffered first so that its exact length can be given to
                    // sendResponseHeaders as the Content-Length.
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    objectMapper.writeValue(buffer, response);
                    // Headers must be sent before the body stream is written; a buffer of zero
                    // bytes would tell HttpExchange to use chunked encoding instead.
                    exchange.sendResponseHeaders(status == null ? HttpStatus.INTERNAL_SERVER_ERROR.getValue() : status.getValue(), buffer.size());
                    try (OutputStream out = exchange.getResponseBody()) {
                        buffer.writeTo(out);
                    }
                }
            }
        }

        /**
         * Read-only view of one exchange; query parameters are decoded once in the constructor,
         * while headers are read live from the exchange.
         */
        private static final class HTTPRequestImpl implements HttpEndpoint.HTTPRequest {

            private static final Logger logger = Logger.getLogger(HTTPRequestImpl.class.getName());
            private final HttpExchange exchange;
            private final Map<String, List<String>> queryParameters;
            /**
             * Guarded by the synchronized getRequestBody, so the body stream is handed out at most
             * once.
             */
            private boolean requestBodyConsumed;

            public HTTPRequestImpl(HttpExchange exchange) {
                this.exchange = exchange;
                this.queryParameters = parseQuery(exchange.getRequestURI().getRawQuery());
            }

            private static String decode(String encoded) throws IllegalArgumentException {
                return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
            }

            /**
             * Splits on '&' and then on the first '=', decoding names and values as UTF-8 and
             * keeping order and repeats; for example "a=1&a=2&b&c=x%3Dy" gives a=[1,2], b=[""],
             * c=["x=y"].
             */
            private static Map<String, List<String>> parseQuery(String query) {
                Map<String, List<String>> result = new LinkedHashMap<>();
                if (query == null || query.isEmpty()) {
                    return result;
                }

                for (String param : query.split("&")) {
                    // The limit of 2 keeps any later '=' in the value, so "k=a=b" gives key k with
                    // value "a=b".
                    String[] entry = param.split("=", 2);
                    try {
                        if (entry.length > 1) {
                            result.computeIfAbsent(decode(entry[0]), k -> new ArrayList<>()).add(decode(entry[1]));
                        } else {
                            //Missing value
                            result.computeIfAbsent(decode(entry[0]), k -> new ArrayList<>()).add("");
                        }
                    } catch (Exception err) {
                        // A parameter whose name or value fails to decode, such as a bad percent
                        // escape, is logged and skipped while the others are kept.
                        logger.log(Level.WARNING, "Error decoding query " + Arrays.toString(entry), err);
                    }
                }
                return result;
            }

            @Override
            public String getMethod() {
                return exchange.getRequestMethod();
            }

            /**
             * A second call throws IllegalStateException, so callers that need the body twice must
             * buffer it themselves.
             */
            @Override
            public synchronized InputStream getRequestBody() {
                if (requestBodyConsumed) {
                    // This really is an programming error
                    throw new IllegalStateException("Duplicate call to getRequestBody");
                }
                requestBodyConsumed = true;
                return exchange.getRequestBody();
            }

            @Override
            public URI getRequestURI() {
                return exchange.getRequestURI();
            }

            @Override
            public String[] getRequestHeaders(String header) {
                // A missing header gives an empty array, never null.
                List<String> val = exchange.getRequestHeaders().get(header);
                if (val == null) {
                    return new String[0];
                } else {
                    return val.toArray(new String[0]);
                }
            }

            @Override
            public String getRequestHeader(String header) {
                // Returns the first value of the header, or null when the header is absent.
                String[] r = getRequestHeaders(header);
                if (r == null || r.length == 0) {
                    return null;
                }
                return r[0];
            }

            @Override
            public String getQueryParameter(String name) {
                // Returns the first value, or null when the name is absent; a name sent without
                // '=' yields an empty string, not null.
                String[] r = getQueryParameters(name);
                if (r == null || r.length == 0) {
                    return null;
                }
                return r[0];
            }

            @Override
            public String[] getQueryParameters(String name) {
                // Returns every value in the order it appeared in the query, or an empty array
                // when the name is absent.
                List<String> params = queryParameters.get(name);
                if (params == null) {
                    return new String[0];
                }
                return params.toArray(new String[0]);
            }


        }

    }
}
