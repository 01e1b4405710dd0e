/*
 * Weaves three pieces of around advice into Spring classes so web applications pick up Spring
 * Cloud Config values. It replaces the environment that refreshable web contexts create with
 * CloudConfigEnvironment and skips Jersey's web initializer. After each placeholder configurer
 * runs, it passes that configurer's applied sources to AppProperties. A single instance is created
 * in the static initializer and served by aspectOf.
 */
package com.jalritor.cloud.config;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.ConfigurableEnvironment;

@Aspect
public class HackerAspect {
    private final static Logger log = LoggerFactory.getLogger(HackerAspect.class);

    /**
     * 支持 Spring Cloud Config Server
     * 在 AbstractRefreshableWebApplicationContext 类的 createEnvironment 方法 返回 ConfigurableEnvironment子类 {@link CloudConfigEnvironment}.
     */
    @Around("execution(* org.springframework.web.context.support.AbstractRefreshableWebApplicationContext.createEnvironment(..))")
    public ConfigurableEnvironment hackAbstractRefreshableWebApplicationContextCreateEnvironment() {

        log.info("AOP AbstractRefreshableWebApplicationContext.createEnvironment() 方法, 用于支持 config server");
        // The advice takes no join point and never proceeds, so the context's own
        // createEnvironment body does not run, and each call gets a fresh CloudConfigEnvironment.
        return new CloudConfigEnvironment();
    }

    /**
     * 屏蔽jersey servlet 初始化，见 <a href="https://github.com/spring-projects/spring-boot/issues/5740">问题</a>
     */
    @Around("execution(* org.springframework.boot.autoconfigure.jersey.JerseyAutoConfiguration.JerseyWebApplicationInitializer.onStartup(..))")
    public void hackJerseyWebApplicationInitializerOnStartup() {
        // The body only logs, and with no proceed call the initializer's onStartup does nothing.
        log.info("AOP: hack JerseyWebApplicationInitializer.onStartup(), 否则无法启动，详见：https://github.com/spring-projects/spring-boot/issues/5740");
    }

    /**
     * PropertySourcesPlaceholderConfigurer 处理完成后，把其已应用的属性源交给 {@link AppProperties}.
     */
    @Around("execution(* org.springframework.context.support.PropertySourcesPlaceholderConfigurer.postProcessBeanFactory(..))")
    public void postProcessBeanFactory(ProceedingJoinPoint pjp) throws Throwable {
        log.debug("AOP org.springframework.context.support.PropertySourcesPlaceholderConfigurer.postProcessBeanFactory 方法, 用于获取配置文件的属性");
        // Proceed runs first because the applied sources exist only after the configurer has
        // processed the factory. If proceed throws, nothing is registered.
        pjp.proceed();
        // The join point target is the intercepted configurer itself, so the cast matches its
        // type.
        AppProperties.putPropertySources(((PropertySourcesPlaceholderConfigurer) pjp.getTarget()).getAppliedPropertySources());
    }

    /**
     * Holds whatever the static initializer caught, so aspectOf can report it as the cause.
     */
    private static Throwable ajc$initFailureCause;
    public static HackerAspect ajc$perSingletonInstance;

    /**
     * Returns the singleton, or throws NoAspectBoundException carrying the stored failure when
     * creation failed.
     */
    public static HackerAspect aspectOf() {
        if (HackerAspect.ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com.jalritor.cloud.config.HackerAspect", HackerAspect.ajc$initFailureCause);
        } else {
            return HackerAspect.ajc$perSingletonInstance;
        }
    }

    public static boolean hasAspect() {
        if (ajc$perSingletonInstance != null) {
            return true;
        } else {
            return false;
        }
    }

    static {
        // Any throwable from creating the instance is kept rather than thrown, so class loading
        // succeeds and the failure shows up later through aspectOf.
        try {
            ajc$postClinit();
        } catch (Throwable th) {
            ajc$initFailureCause = th;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new HackerAspect();
    }

}
