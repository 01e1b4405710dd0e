/*
 * Servlet filter that binds each incoming request's context-id header to the handling thread for
 * as long as the chain runs. This lets CloudContext and the outbound rest template see the id. It
 * unbinds the id afterwards, even when the chain throws.
 */
package com.jalritor.cloud.app.common.context;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.core.annotation.Order;

@Order(1)
@WebFilter(urlPatterns = "/*", filterName = "cloudContextFilter")
public class CloudContextFilter extends HttpServlet implements Filter {
    private static Logger log = Logger.getLogger(CloudContextFilter.class);

    private static final long serialVersionUID = 4421037637051748515L;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A missing header yields null, which leaves the thread with no context. currentUser then
        // throws, and getAttribute returns null.
        String contextId = ((HttpServletRequest) request).getHeader(CloudContext.getContextIdKey());
        Enumeration names = ((HttpServletRequest) request).getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement().toString();
            ((HttpServletRequest) request).getHeader(name);
        }
        CloudContext.setThreadCloudContextId(contextId); // 线程本地变量。请求结束时清除，线程池复用线程时不残留
        System.out.println(">>> CloudContextFilter.doFilter() CloudContextId = " + contextId);
        try {
            // The id is set before the chain runs, so every later filter, controller and service
            // call on this thread sees it.
            chain.doFilter(request, response);
        } finally {
            CloudContext.setThreadCloudContextId(null);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
