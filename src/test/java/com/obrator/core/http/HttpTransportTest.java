/*
 * Runs a full server with the nested controller, filter, authentication handler and wildcard
 * controller, then sends real HTTP requests to its loopback port and checks the status and body of
 * each response. The tests show how query parameters, headers, form fields and raw bodies bind to
 * arguments, which code each failure returns in a {"code":n} body, and how filters, authentication
 * and wildcard routes take part in dispatch. The server is started once before all tests and
 * stopped after them.
 */
package com.obrator.core.http;

import com.obrator.bean.annotation.BeanComponent;
import com.obrator.core.Server;
import com.obrator.core.annotation.http.HttpAuthorize;
import com.obrator.core.annotation.http.HttpAuthorizeHandler;
import com.obrator.core.annotation.http.HttpController;
import com.obrator.core.annotation.http.HttpFilter;
import com.obrator.core.annotation.http.HttpRoute;
import com.obrator.core.annotation.http.HttpWildcardController;
import com.obrator.core.annotation.http.param.HttpAuthorizedEntity;
import com.obrator.core.annotation.http.param.HttpBody;
import com.obrator.core.annotation.http.param.HttpHeader;
import com.obrator.core.annotation.http.param.HttpParam;
import com.obrator.core.annotation.http.param.HttpSenderAddress;
import com.obrator.core.authentication.IAuthorizedEntity;
import com.obrator.core.constants.http.HttpMethod;
import com.obrator.core.handler.http.support.IHttpAuthenticationHandler;
import com.obrator.core.handler.http.support.IHttpFilter;
import com.obrator.core.handler.http.support.IHttpWildcardController;
import com.obrator.core.message.http.HttpResponse;
import com.obrator.core.message.http.ParsedHttpRequest;
import com.obrator.core.utils.http.HttpRequestHelper;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class HttpTransportTest {

    /**
     * Routes here sit under the /app prefix, as the request URLs show.
     */
    @HttpController("app")
    public static class AppController {
        /**
         * name falls back to "world" when absent. itemCount has no default and is parsed to int,
         * so a missing or non-numeric value gives 400 with code 1, and so does a missing X-Tag
         * header.
         */
        @HttpRoute("greet")
        public HttpResponse greet(@HttpParam(value = "name", shouldUseDefault = true, defaultValue = "world") String name,
                                  @HttpParam("itemCount") int count,
                                  @HttpHeader("X-Tag") String tag) {
            return HttpResponse.ok(name + count + tag);
        }

        /**
         * POST form fields bind like query parameters; b is parsed as long, so "41" becomes 42 and
         * the reply is "x42".
         */
        @HttpRoute(value = "form", method = HttpMethod.POST)
        public HttpResponse form(@HttpParam("a") String a, @HttpParam("b") long b) {
            return HttpResponse.ok(a + (b + 1));
        }

        @HttpRoute(value = "body", method = HttpMethod.POST)
        public HttpResponse body(@HttpBody String body, @HttpSenderAddress SocketAddress sender) {
            return HttpResponse.ok(body + " from " + ((InetSocketAddress) sender).getAddress().isLoopbackAddress());
        }

        /**
         * An exception thrown by a route answers 500 with code 2.
         */
        @HttpRoute("boom")
        public HttpResponse boom() {
            throw new IllegalStateException("boom");
        }

        @HttpRoute("filtered")
        @HttpFilter(RefuseTaggedFilter.class)
        public HttpResponse filtered() {
            return HttpResponse.ok("passed");
        }

        /**
         * When this handler's authenticate returns null, the request is answered 404 with code 4.
         */
        @HttpRoute("handler-auth")
        @HttpAuthorizeHandler(TokenAuthenticationHandler.class)
        public HttpResponse handlerAuth(@HttpAuthorizedEntity IAuthorizedEntity entity) {
            return HttpResponse.ok("hello " + entity.getAuthToken(0));
        }

        /**
         * No handler is named here, yet a good token yields "alice", which only
         * TokenAuthenticationHandler produces.
         */
        @HttpRoute("authorize")
        @HttpAuthorize
        public HttpResponse authorize(@HttpAuthorizedEntity IAuthorizedEntity entity) {
            return HttpResponse.ok("hello " + entity.getAuthToken(0));
        }
    }

    /** Refuses a request carrying the header x-refuse with the code 6. */
    @BeanComponent
    public static class RefuseTaggedFilter implements IHttpFilter {
        /**
         * 0 lets the request through, as the plain /app/filtered request shows.
         */
        @Override
        public int filter(IAuthorizedEntity entity) {
            return 0;
        }

        @Override
        public int filter(ParsedHttpRequest request) {
            // A nonzero result refuses the request with 400 and that number as its code, so 6
            // gives {"code":6}.
            return request.getHeaders().containsKey("x-refuse") ? 6 : 0;
        }
    }

    /** The application's authentication: the token header "good" is user 'alice'. */
    @BeanComponent
    public static class TokenAuthenticationHandler implements IHttpAuthenticationHandler {
        @Override
        public IAuthorizedEntity authenticate(ParsedHttpRequest req, boolean isCreateNewUser) {
            // Any token other than exactly "good", including none, yields null.
            if (!"good".equals(req.getHeaders().get("token"))) {
                return null;
            }
            return new IAuthorizedEntity() {
                @Override
                public String getAuthToken(int timeout) {
                    return "alice";
                }

                @Override
                public void setAuthToken(int timeout, String val) {
                }
            };
        }
    }

    /**
     * The pattern is a regex anchored at the start, so /files/a/b.txt matches but /other/files/a
     * does not and gets 501 with code 3.
     */
    @HttpWildcardController("^/files/")
    public static class FilesController implements IHttpWildcardController {
        @Override
        public HttpResponse processRequest(IAuthorizedEntity entity, ParsedHttpRequest request) {
            // The route text includes the method in brackets, as the expected "file
            // /files/a/b.txt[GET]" shows.
            return HttpResponse.ok("file " + request.getRoute());
        }
    }

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        server.start();
        base = "http://127.0.0.1:" + server.getServerConfig().getHttp().getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static void assertResponse(int httpCode, String data, HttpResponse response) {
        assertEquals(httpCode, response.getHttpCode());
        assertEquals(data, response.getData());
    }

    @Test
    void getRouteBindsParamsDefaultsAndHeaders() throws Exception {
        // Trace: name=bob, itemCount=2 and X-Tag red concatenate to "bob2red"; without name the
        // default gives "world3red".
        assertResponse(200, "bob2red", HttpRequestHelper.get(base + "/app/greet?name=bob&itemCount=2", Map.of("X-Tag", "red")));
        assertResponse(200, "world3red", HttpRequestHelper.get(base + "/app/greet?itemCount=3", Map.of("X-Tag", "red")));
    }

    @Test
    void postRoutesBindFormFieldsAndRawBody() throws Exception {
        assertResponse(200, "x42", HttpRequestHelper.post(base + "/app/form", Map.of("a", "x", "b", "41")));
        // The Map is expected back as the JSON text {"a":1}, and the form-encoded String body
        // arrives unparsed.
        assertResponse(200, "{\"a\":1} from true", HttpRequestHelper.post(base + "/app/body", Map.of("a", 1)));
        assertResponse(200, "a=1&b=2 from true",
                HttpRequestHelper.post(base + "/app/body", Map.of("Content-Type", "application/x-www-form-urlencoded"), (Object) "a=1&b=2"));
    }

    @Test
    void errorsAnswerWithTheirCodes() throws Exception {
        // An unknown route answers 501 with code 3.
        assertResponse(501, "{\"code\":3}", HttpRequestHelper.get(base + "/app/missing"));
        // a POST route asked with GET is another route
        assertResponse(501, "{\"code\":3}", HttpRequestHelper.get(base + "/app/form"));
        assertResponse(400, "{\"code\":1}", HttpRequestHelper.get(base + "/app/greet?name=bob", Map.of("X-Tag", "red")));
        assertResponse(400, "{\"code\":1}", HttpRequestHelper.get(base + "/app/greet?itemCount=x", Map.of("X-Tag", "red")));
        assertResponse(400, "{\"code\":1}", HttpRequestHelper.get(base + "/app/greet?itemCount=1"));
        assertResponse(500, "{\"code\":2}", HttpRequestHelper.get(base + "/app/boom"));
    }

    @Test
    void filterRefusesWithItsCodeOrPasses() throws Exception {
        assertResponse(400, "{\"code\":6}", HttpRequestHelper.get(base + "/app/filtered", Map.of("x-refuse", "1")));
        assertResponse(200, "passed", HttpRequestHelper.get(base + "/app/filtered"));
    }

    @Test
    void authorizeHandlerAnnotationAuthenticates() throws Exception {
        assertResponse(404, "{\"code\":4}", HttpRequestHelper.get(base + "/app/handler-auth", Map.of("token", "bad")));
        assertResponse(200, "hello alice", HttpRequestHelper.get(base + "/app/handler-auth", Map.of("token", "good")));
    }

    @Test
    void authorizeAnnotationUsesApplicationAuthenticationBean() throws Exception {
        assertResponse(404, "{\"code\":4}", HttpRequestHelper.get(base + "/app/authorize"));
        assertResponse(200, "hello alice", HttpRequestHelper.get(base + "/app/authorize", Map.of("token", "good")));
    }

    @Test
    void wildcardControllerAnswersMatchingRoutes() throws Exception {
        assertResponse(200, "file /files/a/b.txt[GET]", HttpRequestHelper.get(base + "/files/a/b.txt"));
        assertResponse(501, "{\"code\":3}", HttpRequestHelper.get(base + "/other/files/a"));
    }
}
