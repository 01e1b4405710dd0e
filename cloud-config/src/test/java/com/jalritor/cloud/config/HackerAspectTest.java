/*
 * Checks what the woven advice does to Spring web application contexts. Each new
 * XmlWebApplicationContext or AnnotationConfigWebApplicationContext gets a CloudConfigEnvironment.
 * That environment ranks a config server's values above system properties, and system properties
 * above bootstrap values. It adds no source when no server answers. A loopback HttpServer plays
 * the config server, and system properties steer the environment, so every test has them cleared
 * afterwards.
 */
package com.jalritor.cloud.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.springframework.boot.autoconfigure.jersey.JerseyAutoConfiguration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Runs under the AspectJ agent, as surefire is set up: the advice is woven into Spring's classes.
 */
public class HackerAspectTest {

    /**
     * System properties are JVM-wide, so without clearing them a server URI or a value for b or c
     * set in one test would change which source wins in the next.
     */
    @After
    public void clearSystemProperties() {
        System.clearProperty("spring.cloud.config.uri");
        System.clearProperty("b");
        System.clearProperty("c");
    }

    @Test
    public void webContextsGetCloudConfigEnvironment() {
        // No refresh is needed: getEnvironment on a freshly constructed context already returns
        // the replaced type.
        assertTrue(new XmlWebApplicationContext().getEnvironment() instanceof CloudConfigEnvironment);
        assertTrue(new AnnotationConfigWebApplicationContext().getEnvironment() instanceof CloudConfigEnvironment);
    }

    @Test
    public void configServerOverSystemPropertiesOverBootstrap() throws Exception {
        // A config server that knows only the name and profile of bootstrap.properties
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The JSON has the config server's environment shape: name, profiles, label and a list of
        // property sources. Here there is one source, and it sets only c.
        server.createContext("/demo/test", exchange -> {
            byte[] body = ("{\"name\":\"demo\",\"profiles\":[\"test\"],\"label\":null,\"propertySources\":"
                    + "[{\"name\":\"demo-test.properties\",\"source\":{\"c\":\"server\"}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the byte count of the UTF-8 body, so the client reads exactly
            // the whole document.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The server was bound to port 0, so the port the OS actually chose is read back from
            // its address and given to the client as spring.cloud.config.uri.
            System.setProperty("spring.cloud.config.uri", "http://localhost:" + server.getAddress().getPort());
            // Only bootstrap has a, only the system has b, and both the system and the server have
            // c. Each assertion below therefore isolates one step of the precedence.
            System.setProperty("b", "system");
            System.setProperty("c", "system");
            // No refresh is run; the server's value for c shows up through the environment alone.
            ConfigurableEnvironment env = new XmlWebApplicationContext().getEnvironment();
            assertEquals("bootstrap", env.getProperty("a"));
            assertEquals("system", env.getProperty("b"));
            assertEquals("server", env.getProperty("c"));
            // The server's source must head the list, which is what lets c from the server beat
            // the system property of the same name.
            assertEquals("configService", env.getPropertySources().iterator().next().getName());
        } finally {
            // A delay of zero stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    @Test
    public void unreachableConfigServerAddsNoSource() {
        System.setProperty("c", "system");
        // The After method cleared spring.cloud.config.uri, so no server answers. The environment
        // still builds, keeps the bootstrap and system values, and gains no configService source.
        ConfigurableEnvironment env = new XmlWebApplicationContext().getEnvironment();
        assertEquals("bootstrap", env.getProperty("a"));
        assertEquals("system", env.getProperty("c"));
        assertFalse(env.getPropertySources().contains("configService"));
    }

    @Test
    public void jerseyInitializerLeavesContextConfigLocationUnset() throws Exception {
        MockServletContext servletContext = new MockServletContext();
        // The Jersey initializer runs against an empty mock servlet context; the assertion shows
        // it does not add a contextConfigLocation parameter.
        new JerseyAutoConfiguration.JerseyWebApplicationInitializer().onStartup(servletContext);
        assertNull(servletContext.getInitParameter("contextConfigLocation"));
    }
}
