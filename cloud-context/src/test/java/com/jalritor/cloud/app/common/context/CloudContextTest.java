/*
 * Exercises the context library end to end against a running Redis. CloudContextFilter puts the
 * request's context-id header on the thread. AppContext and CloudContextUtil then read the
 * logged-in user and per-context attributes from a Redis hash keyed by that id. The region code is
 * fetched from a user-info endpoint played by a loopback HttpServer. CruxRestTemplate and
 * CoreAsyncTaskExecutor carry the id onward. start must run first: it sets the user-info URL
 * system property before the Spring context is built, and it shares that context, the template and
 * AppContext with every test.
 */
package com.jalritor.cloud.app.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalritor.cloud.app.common.exception.InnerException;
import com.jalritor.cloud.app.common.user.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The context library against the Redis on loopback (port from the redis.port setting), wired by component scan.
 */
public class CloudContextTest {
    /**
     * Records, in order, the context-id header of each call to the user-info endpoint. It is
     * copy-on-write because the server's threads add entries while test threads read and clear the
     * list.
     */
    private static final List<String> userInfoCalls = new CopyOnWriteArrayList<>();

    private static HttpServer userInfoServer;

    private static String userInfoUrl;

    private static AnnotationConfigApplicationContext context;

    private static JsonRedisTemplate redis;

    private static AppContext appContext;

    @Configuration
    @ComponentScan("com.jalritor.cloud.app.common.context")
    static class Application {
        @Bean
        public JedisConnectionFactory redisConnectionFactory() {
            JedisConnectionFactory factory = new JedisConnectionFactory();
            factory.setHostName("localhost");
            // The port comes from the redis.port system property, defaulting to 6379 when it is
            // unset.
            factory.setPort(Integer.getInteger("redis.port", 6379));
            return factory;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The sign-in service's user-info endpoint, answering every caller with one user
        userInfoServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        userInfoServer.createContext("/auth/oauth/userinfo", exchange -> {
            // Capturing the header lets tests check which context id, if any, reached the
            // endpoint; a call without the header records null.
            userInfoCalls.add(exchange.getRequestHeaders().getFirst(CloudContext.getContextIdKey()));
            // The answer carries rgcode 110000, which the region-code test expects to read back.
            byte[] body = "{\"code\":\"u7\",\"name\":\"User 7\",\"rgcode\":\"110000\",\"id\":7}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        userInfoServer.start();
        userInfoUrl = "http://localhost:" + userInfoServer.getAddress().getPort() + "/auth/oauth/userinfo";
        // Set before the context is built so the property is present while its beans are created.
        System.setProperty("cloud.context.userinfo.url", userInfoUrl);
        context = new AnnotationConfigApplicationContext(Application.class);
        redis = context.getBean(JsonRedisTemplate.class);
        appContext = context.getBean(AppContext.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        userInfoServer.stop(0);
    }

    /**
     * Passes a request through CloudContextFilter as the container does; the check runs as the filter chain.
     */
    private static void request(String contextId, FilterChain check) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A null id sends no header at all, modelling a caller with no context.
        if (contextId != null) {
            request.addHeader(CloudContext.getContextIdKey(), contextId);
        }
        // A new filter handles each request. The check runs inside doFilter as the chain, so it
        // sees whatever the filter placed on the thread.
        new CloudContextFilter().doFilter(request, new MockHttpServletResponse(), check);
    }

    /**
     * Logs a user in as the sign-in service does: a JSON string in the hash under a new token.
     */
    private static String login(String username) {
        return login(42, username);
    }

    private static String login(long id, String username) {
        // A random UUID token keeps each login's hash apart from the others in the shared Redis
        // database.
        String token = UUID.randomUUID().toString();
        // The user is written as plain JSON text through a StringRedisTemplate on the same
        // connection factory, not through JsonRedisTemplate. The library is thus tested against
        // the stored form rather than a round trip through its own serializer.
        new StringRedisTemplate(redis.getConnectionFactory()).opsForHash().put(token, "com.jalritor.usercenter.vo.UserInfo",
                "{\"id\":" + id + ",\"username\":\"" + username + "\",\"enabled\":true}");
        return token;
    }

    private static void assertNotLoggedIn() {
        try {
            // With nobody logged in, currentUser throws InnerException, whereas the util getters
            // below return null instead.
            appContext.currentUser();
            fail("not logged in");
        } catch (InnerException expected) {
        }
        assertNull(CloudContextUtil.getUsername());
        assertNull(CloudContextUtil.getRgCode());
    }

    @Test
    public void filterPutsHeaderContextIdOnThread() throws Exception {
        // The header value reaches the thread unchanged; with no header, the thread has no token
        // id.
        request("abc", (request, response) -> assertEquals("abc", CloudContextUtil.getCurrentTokenId()));
        request(null, (request, response) -> assertNull(CloudContextUtil.getCurrentTokenId()));
    }

    @Test
    public void currentUserComesFromRedis() throws Exception {
        request(login("alice"), (request, response) -> {
            UserInfo user = appContext.currentUser();
            assertEquals(Long.valueOf(42), user.getId());
            assertEquals("alice", user.getUsername());
            assertTrue(user.getEnabled());
        });
        // An id past the int range, as a long id column gives
        request(login(3000000000L, "ann"), (request, response) -> assertEquals(Long.valueOf(3000000000L), appContext.currentUser().getId()));
    }

    @Test
    public void withoutContextIdOrSessionNobodyIsLoggedIn() throws Exception {
        request(null, (request, response) -> assertNotLoggedIn());
        // An id with no hash behind it in Redis behaves the same as no id at all.
        request("expired-" + UUID.randomUUID(), (request, response) -> assertNotLoggedIn());
    }

    @Test
    public void attributesLiveInContextHashAndExtendExpiry() throws Exception {
        String token = login("bob");
        Map<String, Object> cart = Collections.singletonMap("items", 3);
        request(token, (request, response) -> {
            // The expiry is first cut to 60 seconds, so finding it above an hour afterwards proves
            // that setAttribute pushed it back.
            redis.expire(token, 60, TimeUnit.SECONDS);
            appContext.setAttribute("cart", cart);
            assertTrue(redis.getExpire(token) > 3600);
            // Cut again so that the read alone must extend the expiry.
            redis.expire(token, 60, TimeUnit.SECONDS);
            assertEquals(cart, appContext.getAttribute("cart"));
            assertTrue(redis.getExpire(token) > 3600);
        });

        request(null, (request, response) -> {
            // Counting keys before and after shows that, with no context id, setAttribute writes
            // nothing to Redis and getAttribute returns null.
            Long keys = redis.execute((RedisCallback<Long>) RedisConnection::dbSize);
            appContext.setAttribute("cart", cart);
            assertNull(appContext.getAttribute("cart"));
            assertEquals(keys, redis.execute((RedisCallback<Long>) RedisConnection::dbSize));
        });
    }

    @Test
    public void contextUtilAnswersForLoggedInUser() throws Exception {
        String token = login("carol");
        request(token, (request, response) -> {
            assertEquals(token, CloudContextUtil.getCurrentTokenId());
            assertEquals("carol", CloudContextUtil.getUsername());
            // For this user, usercode answers the same value as username.
            assertEquals("carol", CloudContextUtil.getUsercode());
            // The id comes back as a string, here 42 from the default login.
            assertEquals("42", CloudContextUtil.getUserId());
            // Both the system year and the login year are expected to equal the current calendar
            // year from the test's own clock.
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            assertEquals(year, CloudContextUtil.getSysYear());
            assertEquals(year, CloudContextUtil.getLoginYear());
            CloudContextUtil.setAttribute("menu", Collections.singletonMap("open", true));
            assertEquals(Collections.singletonMap("open", true), CloudContextUtil.getAttribute("menu"));
        });
    }

    @Test
    public void rgCodeIsLoadedOnceFromUserInfoServer() throws Exception {
        String token = login("dave");
        // The list is cleared just before the request so that only calls made during this check
        // are counted.
        userInfoCalls.clear();
        request(token, (request, response) -> {
            assertEquals("110000", CloudContextUtil.getRgCode());
            // Two lookups but one recorded call carrying this token: the first fetch is reused for
            // the second lookup.
            assertEquals("110000", CloudContextUtil.getRgCode());
            assertEquals(Collections.singletonList(token), userInfoCalls);
            // The fetched answer ends up under the df.login.user attribute of the context, rgcode
            // included.
            assertEquals("110000", ((Map) appContext.getAttribute("df.login.user")).get("rgcode"));
        });
    }

    @Test
    public void restTemplateSendsContextId() throws Exception {
        userInfoCalls.clear();
        // getForObject sets no header itself, so the recorded value crux shows that the template
        // added the thread's context id.
        request("crux", (request, response) -> context.getBean(CruxRestTemplate.class).getForObject(userInfoUrl, String.class));
        assertEquals(Collections.singletonList("crux"), userInfoCalls);
    }

    @Test
    public void asyncTaskThreadGetsRequestHeadersAttributesAndContextId() throws Exception {
        // A task submitted outside any request still runs, and its username lookup returns null.
        CoreAsyncTaskExecutor executor = context.getBean(CoreAsyncTaskExecutor.class);
        // Submitted outside any request, as by a scheduled job: the task still runs, with nobody logged in
        assertNull(CompletableFuture.supplyAsync(CloudContextUtil::getUsername, executor).get(10, TimeUnit.SECONDS));

        String token = login("erin");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-trace", "t1");
        request.addHeader(CloudContext.getContextIdKey(), token);
        request.setAttribute("tenant", "acme");
        // Request attributes are bound on the test thread as the servlet framework would bind
        // them, giving the executor headers and attributes to copy to its worker.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            new CloudContextFilter().doFilter(request, new MockHttpServletResponse(), (req, response) -> {
                CompletableFuture<String> username = CompletableFuture.supplyAsync(() -> {
                    // The cast succeeds because the task runs on the executor's own thread type,
                    // which exposes the copied header and attribute maps.
                    CoreAsyncTaskExecutor.FmcpThread thread = (CoreAsyncTaskExecutor.FmcpThread) Thread.currentThread();
                    assertEquals("t1", thread.getHeaderMap().get("x-trace"));
                    assertEquals("acme", thread.getAttrMap().get("tenant"));
                    return CloudContextUtil.getUsername();
                }, executor);
                // join blocks until the worker finishes, so its assertions run inside the request.
                // The username erin proves the context id reached the worker thread.
                assertEquals("erin", username.join());
            });
        } finally {
            // Resetting keeps the bound attributes from leaking into other tests that run on this
            // thread.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    public void serializerReadsJsonMapsAndRejectsBadJson() {
        MapRedisSerializer serializer = new MapRedisSerializer();
        Map<String, Object> value = Collections.singletonMap("a", "b");
        // A map survives serialize then deserialize. Null and blank input read as null, while
        // malformed JSON raises SerializationException.
        assertEquals(value, serializer.deserialize(serializer.serialize(value)));
        assertNull(serializer.deserialize(null));
        assertNull(serializer.deserialize(" ".getBytes(StandardCharsets.UTF_8)));
        try {
            serializer.deserialize("{bad".getBytes(StandardCharsets.UTF_8));
            fail("bad JSON");
        } catch (SerializationException expected) {
        }
    }
}
