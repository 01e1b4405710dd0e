/*
 * Backs the user context with a Redis hash whose key is a context id held in a thread-local. The
 * filter or the executor binds that id for the current thread, and getAttribute and setAttribute
 * then read and write fields of the hash under that key. Each read or write made while an id is
 * bound pushes the hash's expiry out to one day if the hash exists, so a context in use stays
 * alive. currentUser needs both the hash and a user map stored under a fixed field, and it builds
 * a UserInfo from that map.
 */
package com.jalritor.cloud.app.common.context;

import com.jalritor.cloud.app.common.exception.InnerException;
import com.jalritor.cloud.app.common.user.UserInfo;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CloudContext implements AppContext {
    private static Logger log = Logger.getLogger(CloudContext.class);

    /**
     * Static, so the filter, the executor and the rest template all reach the same per-thread id
     * without holding a bean reference.
     */
    private static ThreadLocal<String> threadCloudContextId = new ThreadLocal<String>(); // 用来保存用户context Id

    /**
     * The filter reads the inbound header under this name, and the rest template writes the
     * outbound header under the same name.
     */
    private static final String CONTEXT_ID_KEY = "com.jalritor.cloud.context.CloudContext.CONTEXT_ID_KEY".toLowerCase();

    private static final String USER_INFO_KEY = "com.jalritor.usercenter.vo.UserInfo";

    private JsonRedisTemplate redisTemplate;

    public CloudContext(JsonRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    static String getContextIdKey() {
        return CONTEXT_ID_KEY;
    }

    static void setThreadCloudContextId(String contextId) {
        threadCloudContextId.set(contextId);
    }

    static String getThreadCloudContextId() {
        return threadCloudContextId.get();
    }

    /**
     * 延长context过期时间
     */
    private void extendContextExpiredTime(String key) {
        // 如果用户key对应的数据存在，延长其过期时间
        if (!StringUtils.isEmpty(key) && redisTemplate.hasKey(key)) {
            // Sliding expiry: each access restarts a one-day lifetime, so the context ends only
            // after a day in which it is not used.
            redisTemplate.expire(key, 1, TimeUnit.DAYS);
        }
    }

    private UserInfo createUserInfoBy(Map value) {
        UserInfo userinfo = new UserInfo();
        // The value is cast to Number and then read with longValue because Jackson returns an
        // Integer or a Long, depending on size. A missing id throws a NullPointerException.
        userinfo.setId(((Number) value.get("id")).longValue());
        userinfo.setUsername((String) value.get("username"));
        userinfo.setEnabled((Boolean) value.get("enabled"));
        return userinfo;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends UserInfo> T currentUser() {
        String contextId = getThreadCloudContextId();
        System.out.println(contextId);
        // 用户信息不存在，或已经失效
        if (StringUtils.isEmpty(contextId) || !redisTemplate.hasKey(contextId)) {
            throw new InnerException("用户未登录或登录状态已过期");
        }
        // getAttribute also refreshes the expiry. The hash can exist without the user field, and
        // that case also counts as not logged in.
        Map value = (Map) getAttribute(USER_INFO_KEY);
        if (null == value) {
            throw new InnerException("用户未登录或登录状态已过期");
        }
        // The caller chooses T, but a plain UserInfo is always built, so asking for a subclass
        // fails with a ClassCastException.
        return (T) createUserInfoBy(value);
    }

    @Override
    public Object getAttribute(String name) {
        String key = getThreadCloudContextId();
        // With no id on this thread, the method returns null without touching Redis.
        if (null != key) {
            extendContextExpiredTime(key);
            return redisTemplate.opsForHash().get(key, name);
        } else {
            return null;
        }
    }

    @Override
    public void setAttribute(String name, Object value) {
        String key = getThreadCloudContextId();
        // With no id bound, the value is silently dropped.
        if (null != key) {
            // The put must come before the expiry call. put creates the hash when it is absent, so
            // the hasKey check inside extendContextExpiredTime then succeeds. In the reverse
            // order, a new hash would be left with no expiry.
            redisTemplate.opsForHash().put(key, name, value);
            extendContextExpiredTime(key);
        }
    }
}
