/*
 * Async executor that starts a new thread for each task, like its Spring parent, but carries
 * request state across. When no thread factory is set, it copies the submitting request's headers
 * and attributes into maps on the new thread. Through FmcpThread, it also binds the submitter's
 * context id again before the task runs. When a thread factory is set, the factory's thread is
 * used and nothing is copied.
 */
package com.jalritor.cloud.app.common.context;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class CoreAsyncTaskExecutor extends SimpleAsyncTaskExecutor {

    @Override
    protected void doExecute(Runnable task) {
        Thread thread;

        if (getThreadFactory() != null) {
            thread = getThreadFactory().newThread(task);
        } else {
            // 复制当前请求的header和attribute到新线程，没有当前请求（如定时任务）时为空
            ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = requestAttributes != null ? requestAttributes.getRequest() : null;
            Map<String, String> headerMap = new HashMap<>();
            // Headers and attributes are read now, on the submitting thread, because the request
            // object may no longer be usable once that request completes.
            Enumeration headers = request != null ? request.getHeaderNames() : Collections.emptyEnumeration();
            while (headers.hasMoreElements()) {
                String header = (String) headers.nextElement();
                headerMap.put(header, request.getHeader(header));
            }

            Enumeration<String> attrs = request != null ? request.getAttributeNames() : Collections.<String>emptyEnumeration();
            Map<String, Object> attrMap = new HashMap<String, Object>();
            while (attrs.hasMoreElements()) {
                String attr = attrs.nextElement();
                attrMap.put(attr, request.getAttribute(attr));
            }

            // Group, name, priority and daemon flag come from the executor's own settings.
            thread = new FmcpThread(getThreadGroup(), task, nextThreadName(), headerMap, attrMap);
            thread.setPriority(getThreadPriority());
            thread.setDaemon(isDaemon());
        }
        thread.start();
    }

    public class FmcpThread extends Thread {
        private Map<String, String> headerMap = null;
        private Map<String, Object> attrMap = null;
        /**
         * Field initialisers run inside the constructor, on the submitting thread, which is what
         * captures the right id.
         */
        private String contextId = CloudContext.getThreadCloudContextId(); // 提交任务的线程的context Id

        public FmcpThread(ThreadGroup threadGroup, Runnable target, String name,
                          Map<String, String> headerMap, Map<String, Object> attrMap) {
            super(threadGroup, target, name);
            this.attrMap = attrMap;
            this.headerMap = headerMap;
        }

        @Override
        public void run() {
            // A thread-local is not inherited, so the id is set on the new thread before the task
            // runs. It is not cleared, but the thread ends after this single task.
            CloudContext.setThreadCloudContextId(contextId);
            super.run();
        }

        /**
         * A task can reach these maps by casting Thread.currentThread() to FmcpThread. They are
         * copies taken at submit time, not live views of the request.
         */
        public Map<String, String> getHeaderMap() {
            return headerMap;
        }

        public Map<String, Object> getAttrMap() {
            return attrMap;
        }
    }
}
