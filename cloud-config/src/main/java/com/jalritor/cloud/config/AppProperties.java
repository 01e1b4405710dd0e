/*
 * Serves configuration values through static methods once the Spring container has started. A
 * factory post-processor stores the bean factory, and the environment is fetched from it lazily.
 * HackerAspect registers the property sources that each placeholder configurer applied. Lookups
 * try those captured source sets in registration order and fall back to the environment, and
 * allProperties gathers every known name into a cached read-only map. Calls made before the
 * post-processor runs fail with PropertyException whenever the environment is needed.
 */
package com.jalritor.cloud.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.stereotype.Component;

public class AppProperties {

    private final static Logger log = LoggerFactory.getLogger(AppProperties.class);

    /**
     * Set by BeanAware during bean factory post-processing; getEnv refuses to run while it is
     * still null.
     */
    private static ConfigurableListableBeanFactory beanFactory;

    /***
     *
     * spring env懒加载
     *
     */

    private static volatile ConfigurableEnvironment env;

    /**
     * Null until the first allProperties call fills it, and never reset afterwards.
     */
    private static Map<String, String> allProperties;
    /**
     * Holds one entry per putPropertySources call, in call order, and that order sets precedence:
     * when two sets both hold a key, the earlier-registered set wins.
     */
    private static List<MutablePropertySources> mpsList = new ArrayList<>();

    /**
     * Returns the first non-null value across the captured sets. With no sets registered the loop
     * is skipped and null comes back without consulting the environment, so no PropertyException
     * can occur in that case.
     */
    public static String getProperty(String key) {
        for (MutablePropertySources mps : mpsList) {

            String value = getPropertyFromMps(key, mps);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    private static String getPropertyFromMps(String key, MutablePropertySources mps) {
        String value;
        if (mps.size() > 0) {
            value = new PropertySourcesPropertyResolver(mps).getProperty(key);
            // "environmentProperties" is the name the placeholder configurer gives the source
            // wrapping the environment. When the set already holds it, the resolver has already
            // searched the environment, so the fallback runs only for sets without it. For
            // example, a set holding only local files that misses key x asks the environment next.
            if (value == null && mps.get("environmentProperties") == null) {
                value = getEnv().getProperty(key);
            }
        } else {
            // An empty set has nothing to resolve, so the environment answers alone.
            value = getEnv().getProperty(key);
        }
        return value;
    }


    /**
     * Built once and cached. Sources captured after the first call are not reflected. Only
     * enumerable sources contribute names, and a name whose lookup finds nothing maps to null.
     * Synchronized, so a concurrent first call never sees the map half filled.
     */
    public static synchronized Map<String, String> allProperties() {
        if (allProperties == null) {
            Set<String> names = new HashSet<>();

            // Environment names go in first, then names from each captured set, and the set merges
            // duplicates. Each value is then looked up through getProperty, so precedence follows
            // the captured sets rather than the environment.
            collectorNames(getEnv().getPropertySources(), names);

            for (MutablePropertySources mps : mpsList) {
                collectorNames(mps, names);
            }

            allProperties = new HashMap<>();

            names.forEach(n -> {
                allProperties.put(n, getProperty(n));
            });


            if (log.isDebugEnabled()) {
                // Each entry becomes "key = value", and these are sorted as whole strings and
                // joined with CRLF; the string is built only when debug logging is on.
                String props = allProperties.entrySet().stream().map(e -> new
                        StringBuilder()
                        .append(e.getKey())
                        .append(" = ")
                        .append(e.getValue()).toString())
                        .sorted()
                        .collect(Collectors.joining("\r\n"));
                log.debug("所有系统配置：\r\n{}\r\n", props);
            }
        }

        //不可变unModifiable
        return Collections.unmodifiableMap(allProperties);
    }


    /**
     * Only enumerable sources can list their names; the others still supply values to lookups but
     * add no keys here.
     */
    private static void collectorNames(MutablePropertySources mutablePropertySources,
                                       Set<String> names) {
        StreamSupport
                .stream(mutablePropertySources.spliterator(), false)
                .filter(ps -> ps instanceof EnumerablePropertySource)
                .map(EnumerablePropertySource.class::cast)
                .forEach(ps -> names.addAll(Arrays.asList(ps.getPropertyNames())));
    }

    /**
     * Package-private entry point called by HackerAspect. Repeated calls append a new entry each
     * time, even for the same sources.
     */
    static void putPropertySources(PropertySources propertySources) {
        mpsList.add(new MutablePropertySources(propertySources));
    }

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * null check inside keeps two first callers from both fetching the bean.
     */
    private static ConfigurableEnvironment getEnv() {
        if (env == null) {
            synchronized (AppProperties.class) {
                if (env == null) {
                    if (beanFactory == null) {
                        // Reached only before BeanAware has stored the factory.
                        throw new PropertyException("调用 AppProperties.getProperty 方法太早，请确认spring容器初始化完成后再调用");
                    }
                    env = beanFactory.getBean(ConfigurableEnvironment.class);
                }
            }
        }
        return env;
    }


    /**
     * Registered as a component so the container runs it with the other factory post-processors,
     * giving AppProperties the factory it later pulls the environment from.
     */
    @Component
    static class BeanAware implements BeanFactoryPostProcessor {

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
            AppProperties.beanFactory = beanFactory;
        }

    }

    static class PropertyException extends RuntimeException {
        PropertyException(String message) {
            super(message);
        }
    }
}
