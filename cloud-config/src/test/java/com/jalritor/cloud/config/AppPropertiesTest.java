/*
 * Checks that AppProperties answers lookups only after a web application context has started.
 * Before that, getProperty gives null and allProperties throws PropertyException. Afterwards, both
 * see the placeholder configurer's local properties together with the bootstrap values. The nested
 * configuration supplies the configurer and scans the config package, and the test starts and
 * closes that context around its assertions.
 */
package com.jalritor.cloud.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Runs under the AspectJ agent in a JVM of its own, so no context has run before it.
 */
public class AppPropertiesTest {

    /**
     * Component scan of the config package brings that package's beans into the context alongside
     * the configurer declared below.
     */
    @Configuration
    @ComponentScan("com.jalritor.cloud.config")
    static class Application {
        /**
         * The bean method is static so that Spring can create the configurer, a bean factory
         * post-processor, before the configuration class itself is instantiated.
         */
        @Bean
        public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
            // The key app.title with value demo exists only in these local properties, so finding
            // it through AppProperties shows that the configurer's sources are consulted.
            Properties local = new Properties();
            local.setProperty("app.title", "demo");
            PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
            configurer.setProperties(local);
            return configurer;
        }
    }

    @Test
    public void answersFromPlaceholderSourcesAfterContextStarts() {
        // Before any refresh, a single lookup returns null rather than failing, while asking for
        // all properties throws; both hold only if nothing in this JVM has started a context yet.
        assertNull(AppProperties.getProperty("a"));
        try {
            AppProperties.allProperties();
            fail("no context has started");
        } catch (AppProperties.PropertyException expected) {
        }

        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.setServletContext(new MockServletContext());
        context.register(Application.class);
        context.refresh();
        try {
            assertEquals("demo", AppProperties.getProperty("app.title"));
            // The key a is not in the local set, so its bootstrap value shows that the bootstrap
            // source is visible too after the refresh.
            assertEquals("bootstrap", AppProperties.getProperty("a"));
            // A key absent from every source yields the supplied default.
            assertEquals("fallback", AppProperties.getProperty("missing", "fallback"));
            assertEquals("demo", AppProperties.allProperties().get("app.title"));
            assertEquals("bootstrap", AppProperties.allProperties().get("a"));
        } finally {
            // Closing in finally means a failed assertion does not leave the context running.
            context.close();
        }
    }
}
