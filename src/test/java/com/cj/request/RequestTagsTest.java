/*
 * Tests the HttpRequest and getValue JSP tags against a small HTTP server that each test
 * configures through shared static fields. The server records the method, URI, content type,
 * Authorization header and first body line of every request, and answers with the text in reply or
 * with a running counter. The helpers call the tag lifecycle in container order: doStartTag,
 * setBodyContent, doInitBody, doAfterBody, doEndTag. The expanded body lands in the StringWriter
 * out. The tests cover template parsing, form posts, Basic authentication, session and application
 * caching, proxying, timeouts and getValue's index checks.
 */
package com.cj.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

import com.sun.net.httpserver.HttpServer;

// Drives both tags as a JSP container does, against an HTTP server on loopback
public class RequestTagsTest
{
    private static final String PAGE =
        "<html><body>\n<p>City: <b>Lyon</b></p>\n<p>Temperature: 21 C</p>\n</body></html>";
    /**
     * Binding to port 0 on loopback lets the system pick a free port, which base then records for
     * every tag's host.
     */
    private static HttpServer server;
    private static String base;
    /**
     * Counts hits on any path starting with /count, across all tests, so cached results can be
     * told apart from fresh fetches.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    /**
     * Written by server threads and read by the test thread, hence volatile; each value holds only
     * the most recent request.
     */
    private static volatile String reply, lastMethod, lastUri, lastBody, lastType, lastAuth;

    /**
     * JUnit makes a new instance for each test, so every test starts with its own page context and
     * empty writer.
     */
    private final MockPageContext page = new MockPageContext();
    private final StringWriter out = new StringWriter();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps one sleeping /slow request from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastUri = exchange.getRequestURI().toString();
            lastType = exchange.getRequestHeaders().getFirst("Content-Type");
            lastAuth = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the first body line is kept, which is enough for a one-line form post.
            lastBody = new BufferedReader(new InputStreamReader(
                exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
            String path = exchange.getRequestURI().getPath();
            // A /count path answers "Count N end" and so matches the template "Count %1 end";
            // every other path returns whatever the test put in reply.
            String text = path.startsWith("/count") ? "Count " + hits.incrementAndGet() + " end" : reply;
            if (path.equals("/slow")) {
                try { Thread.sleep(3000); } catch (InterruptedException e) { }
            }
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private HttpRequest tag(String path, String template) {
        HttpRequest tag = new HttpRequest();
        tag.setPageContext(page);
        tag.setParent(null);
        tag.setHost(base + path);
        tag.setTemplate(template);
        return tag;
    }

    private void begin(HttpRequest tag, String body) throws JspException {
        // Clears output left by an earlier run in the same test, so end returns only this run's
        // expansion.
        out.getBuffer().setLength(0);
        assertEquals(BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
        // The body text is handed over as buffered content whose enclosing writer is out, and the
        // tag writes its expansion there.
        tag.setBodyContent(new MockBodyContent(body, out));
        tag.doInitBody();
    }

    // What the tag writes in place of its body
    private String end(HttpRequest tag) throws JspException {
        // SKIP_BODY shows the body is evaluated once; EVAL_PAGE lets the rest of the page
        // continue.
        assertEquals(Tag.SKIP_BODY, tag.doAfterBody());
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        return out.toString();
    }

    private String run(HttpRequest tag, String body) throws JspException {
        begin(tag, body);
        return end(tag);
    }

    private String expand(String replyText, String template, String body) throws JspException {
        reply = replyText;
        return run(tag("/page", template), body);
    }

    @Test
    public void getParsesReplyByTemplateIntoBody() throws Exception {
        assertEquals("It is 21 degrees in Lyon.",
            expand(PAGE, "City: *T %1 *T Temperature: %2 C", "It is %2 degrees in %1."));
        assertEquals("GET", lastMethod);
        HttpRequest tag = tag("/page", "%1");
        tag.setArgs("city,Lyon,note,a b");
        run(tag, "");
        // The space in "a b" is form-encoded as '+', and args alternate name and value.
        assertEquals("/page?city=Lyon&note=a+b", lastUri);
    }

    @Test
    public void postSendsArgsAsFormData() throws Exception {
        reply = "Saved: yes";
        HttpRequest tag = tag("/form", "Saved: %1");
        tag.setMethod("post");
        tag.setArgs("city,Lyon,note,a b");
        assertEquals("[yes]", run(tag, "[%1]"));
        assertEquals("POST", lastMethod);
        assertEquals("application/x-www-form-urlencoded", lastType);
        assertEquals("city=Lyon&note=a+b", lastBody);
    }

    @Test
    public void sendsBasicAuthenticationFromNameAndPassword() throws Exception {
        reply = "ok";
        HttpRequest tag = tag("/secret", "%1");
        tag.setName("user");
        tag.setPassword("secret");
        run(tag, "");
        assertEquals("Basic " + Base64.getEncoder().encodeToString(
            "user:secret".getBytes(StandardCharsets.UTF_8)), lastAuth);
    }

    private String cached(MockPageContext on, String scope) throws JspException {
        // Each scope has its own path, so a cached application entry never answers a session
        // lookup.
        HttpRequest tag = tag("/count-" + scope, "Count %1 end");
        tag.setPageContext(on);
        tag.setScope(scope);
        tag.setTtl(60);
        return run(tag, "[%1]");
    }

    @Test
    public void applicationCacheServesEveryPageWithinTtl() throws Exception {
        String first = cached(new MockPageContext(), "application");
        assertEquals(first, cached(new MockPageContext(), "application"));
    }

    @Test
    public void sessionCacheServesOnlyItsOwnSession() throws Exception {
        String first = cached(page, "session");
        assertEquals(first, cached(page, "session"));
        // A new page context brings a different session, so the server is hit again and the
        // counter is one higher; for example, if first is "[4]", the fresh session gets "[5]".
        assertEquals("[" + (Integer.parseInt(first.substring(1, first.length() - 1)) + 1) + "]",
            cached(new MockPageContext(), "session"));
    }

    @Test
    public void getValueWritesStoresAndRefusesOutOfRange() throws Exception {
        reply = PAGE;
        HttpRequest request = tag("/page", "City: *T %1 *T Temperature: %2 C");
        begin(request, "");
        getValue get = new getValue();
        get.setPageContext(page);
        get.setParent(request);
        get.setNum(2);
        assertEquals(Tag.SKIP_BODY, get.doStartTag());
        assertEquals(Tag.EVAL_PAGE, get.doEndTag());
        // Flushing pushes the page writer's text into the mock response so it can be read back.
        page.getOut().flush();
        assertEquals("21", ((MockHttpServletResponse) page.getResponse()).getContentAsString());

        get.setNum(1);
        // With an id set, the value is stored as a page attribute under that name.
        get.setId("city");
        get.doEndTag();
        assertEquals("Lyon", page.getAttribute("city"));

        get.setNum(3);
        try {
            get.doEndTag();
            fail("index 3 of two elements was accepted");
        } catch (JspException e) {
            assertEquals("Invalid index 3 for parameter", e.getMessage());
        }
        // Finishes the parent tag that was left open after begin.
        end(request);
    }

    @Test
    public void templateRules() throws Exception {
        assertEquals("[Ann]", expand("<p>Name: Ann</p>", "?T Name: %1 ?T", "[%1]"));
        // A lone %1 captures the whole reply, and the expected result ends with a line break after
        // the single reply line.
        assertEquals("[<p>Name: Ann</p>\n]", expand("<p>Name: Ann</p>", "%1", "[%1]"));
        // The literal ";" matches even with no space before it in the reply.
        assertEquals("[b]", expand("a b; c", "a %1 ; c", "[%1]"));
        // *T needs a tag where it stands; a token must be in the reply
        assertEquals("[%1]", expand("Name: Ann", "Name: *T %1", "[%1]"));
        assertEquals("[%1]", expand("Name: Ann", "Missing: %1", "[%1]"));
    }

    @Test
    public void proxyIsUsedWithoutTtl() throws Exception {
        reply = "Via proxy";
        HttpRequest tag = tag("", "Via %1");
        // The .invalid host can't resolve, so the request can only succeed through the proxy.
        tag.setHost("http://remote.invalid/through");
        tag.setProxyHost("localhost");
        tag.setProxyPort("" + server.getAddress().getPort());
        try {
            assertEquals("[proxy]", run(tag, "[%1]"));
            // A request sent through a proxy carries the absolute URI, which shows it went through
            // the local server.
            assertEquals("http://remote.invalid/through", lastUri);
        } finally {
            // Clearing these properties keeps later tests from going through the proxy.
            System.clearProperty("proxySet");
            System.clearProperty("proxyHost");
            System.clearProperty("proxyPort");
        }
    }

    @Test
    public void timeoutHoldsAfterEarlierConnections() throws Exception {
        expand("ok", "%1", "");    // the JVM has made an HTTP connection
        HttpRequest tag = tag("/slow", "%1");
        tag.setTimeout(500);
        long start = System.currentTimeMillis();
        // The 500 ms timeout fires long before the 3 s sleep ends, so no reply is parsed and %1
        // stays as written.
        assertEquals("[%1]", run(tag, "[%1]"));
        // The 2500 ms bound sits below the server's 3000 ms sleep, so passing proves the call did
        // not wait for the reply.
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test
    public void referenceAtEndOfBodyIsExpanded() throws Exception {
        assertEquals("Value Lyon", expand(PAGE, "City: *T %1 *T", "Value %1"));
    }

    @Test
    public void templateStartingWithOptionalTagsEndsWhenNothingMatches() throws Exception {
        // When the optional tag and the following text never match, parsing stops and the
        // reference is left unexpanded.
        assertEquals("[%1]", expand(PAGE, "?T Nomatch %1", "[%1]"));
    }
}
