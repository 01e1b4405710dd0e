/*
 * Builds a servlet environment that adds two extra property sources while it is being constructed.
 * One is a classpath bootstrap.properties file at lowest precedence, and the other holds values
 * fetched from a Spring Cloud Config server at highest precedence. The bootstrap file is added
 * first because the config client settings, the spring.cloud.config.* keys, are read from this
 * same environment before the remote fetch. Load and setter failures surface as ConfigException.
 */
package com.jalritor.cloud.config;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.cloud.config.client.ConfigServicePropertySourceLocator;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.web.context.support.StandardServletEnvironment;

/**
 * 加载springboot的config server.
 */

public class CloudConfigEnvironment extends StandardServletEnvironment {
    private static final Logger log = LoggerFactory.getLogger(CloudConfigEnvironment.class);
    private static final String BOOTSTRAP_PROPERTIES = "/bootstrap.properties";

    @Override
    protected void customizePropertySources(MutablePropertySources propertySources) {
        // The standard servlet and system sources go in first, so the client settings below can
        // also come from system properties or environment variables.
        super.customizePropertySources(propertySources);

        PropertySource<?> bootstrapPs = createBootstrapPropertySource();
        if (bootstrapPs != null) {
            // addLast gives the file the lowest precedence, below system properties and
            // environment variables.
            propertySources.addLast(bootstrapPs);
        }
        // Passing this during construction means the lookup sees only the sources added so far,
        // which is why the bootstrap source is added before this call.
        PropertySource<?> cloudPs = createCloudPropertySource(this);
        if (cloudPs != null) {
            // addFirst lets remote values override every local source, system properties included.
            propertySources.addFirst(cloudPs);
        }
    }


    private PropertySource<?> createBootstrapPropertySource() {
        Properties localProp = new Properties();
        // The leading slash resolves from the classpath root. A missing file is not an error;
        // no source is added. The stream is closed after loading, or on a load failure.
        try (InputStream is = this.getClass().getResourceAsStream(BOOTSTRAP_PROPERTIES)) {
            if (is == null) {
                log.debug("未发现 {} 文件", BOOTSTRAP_PROPERTIES);
                return null;
            } else {
                log.debug("加载 {} 文件", BOOTSTRAP_PROPERTIES);
            }

            localProp.load(is);

        } catch (IOException e) {
            throw new ConfigException(String.format("本地 %s 文件加载错误", BOOTSTRAP_PROPERTIES));
        }
        return new PropertiesPropertySource("local " + BOOTSTRAP_PROPERTIES, localProp);
    }

    /**
     * 从本地bootstrap.properties 把基本配置拿到，加载 远程spring cloud config server 的参数.
     */
    private PropertySource<?> createCloudPropertySource(Environment env) {
        ConfigClientProperties ccp = createConfigClientProperties(env);
        ConfigServicePropertySourceLocator psl = new ConfigServicePropertySourceLocator(ccp);

        return psl.locate(env);

    }

    /**
     * 底层逻辑，在 ConfigClientProperties 上添加 spring.cloud.config 属性
     */
    private ConfigClientProperties createConfigClientProperties(Environment env) {
        ConfigClientProperties ccp = new ConfigClientProperties(env);

        // Copies each String-typed bean property from the key spring.cloud.config.<name>; for
        // example, a property named label takes spring.cloud.config.label. Properties of other
        // types keep what the constructor set, and blank values are skipped so defaults stay.
        for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(ConfigClientProperties.class)) {
            if (pd.getPropertyType() == String.class) {
                String value = env.getProperty("spring.cloud.config." + pd.getName());
                if (StringUtils.isNotBlank(value)) {
                    try {
                        PropertyUtils.setProperty(ccp, pd.getName(), value);
                    } catch (Exception e) {
                        // Wrapping in an unchecked exception lets the failure leave
                        // customizePropertySources, which stops environment creation.
                        throw new ConfigException(e);
                    }
                }
            }
        }
        return ccp;
    }

    static class ConfigException extends RuntimeException {
        ConfigException(String message) {
            super(message);
        }

        ConfigException(Throwable cause) {
            super(cause);
        }
    }
}
