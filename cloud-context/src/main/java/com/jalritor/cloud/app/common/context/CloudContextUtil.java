/*
 * Static facade over the context for code that has no injected beans. A nested Spring component
 * fills the static AppContext and RestTemplate at startup, and the getters read the current user
 * through them. User name and id come from CloudContext.currentUser and are null when no one is
 * logged in. The region code comes from a second user map, cached in the context hash under its
 * own field and fetched once over HTTP when absent. Until Initialization is constructed,
 * getAttribute, setAttribute and every user getter throw a NullPointerException.
 */
package com.jalritor.cloud.app.common.context;

import com.jalritor.cloud.app.common.exception.InnerException;
import com.jalritor.cloud.app.common.user.UserInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

public class CloudContextUtil {
    private static Logger log = Logger.getLogger(CloudContextUtil.class);

    private static final String DF_LOGIN_USER = "df.login.user";

    private static RestTemplate restTemplate;

    private static AppContext appContext;

    //用于获取用户基板信息的URL
    private static String getLoginUserUrl = null;

    public static String getCurrentTokenId() {
        return CloudContext.getThreadCloudContextId();
    }

    public static String getUsercode() {
        UserInfo user = getUserInfo();
        if (null != user) {
            return user.getUsername(); // 用户名
        }
        return null;
    }

    public static String getUsername() {
        UserInfo user = getUserInfo();
        if (null != user) {
            return user.getUsername(); // 用户名
        }
        return null;
    }

    public static String getUserId(){
        UserInfo user = getUserInfo();
        if (null != user) {
            // Returns the decimal string form of the id taken from the context's user map.
            return user.getId().toString();
        }
        return null;
    }

    public static String getRgCode() {
        UserInfo user = getUserInfo();
        if (null != user) {
            // A user found by currentUser means appContextEnabled holds, so the map lookup below
            // runs. rgcode is null if the server response lacked it.
            return (String) loadUserFromContext().get("rgcode"); // 行政区域
        }
        return null;
    }

    public static String getSysYear() {
        // Always the current year from the JVM's default calendar, not a stored value.
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR)); // TODO 当前登录年份
    }

    public static String getLoginYear() {
        return getSysYear(); // TODO 当前登录年份
    }

    public static Object getAttribute(String key) {
        return appContext.getAttribute(key);
    }

    public static void setAttribute(String key, Object value) {
        appContext.setAttribute(key, value);
    }

    private static boolean appContextEnabled() {
        // Needs both a wired AppContext and a bound context id; without an id there is no hash key
        // to cache into.
        return null != appContext && null != CloudContext.getThreadCloudContextId();
    }

    private static Map<String, Object> loadUserFromContext() {
        if (appContextEnabled()) {
            // Cache-aside: the server is called only when the hash lacks this field. The result is
            // stored, so later calls from any thread bound to the same id reuse it until the hash
            // expires.
            Map<String, Object> user = (Map<String, Object>) appContext.getAttribute(DF_LOGIN_USER);
            if (null == user) {
                user = loadUserFromServer();
                appContext.setAttribute(DF_LOGIN_USER, user);
            }
            return user;
        }
        return null;
    }

    private static Map<String, Object> loadUserFromServer() {
        if (appContextEnabled()) {
            log.debug(">>> loadUserFromServer.VVVVV.1 " + getLoginUserUrl);
            String jsonUser = restTemplate.getForObject(getLoginUserUrl, String.class);
            log.debug(">>> loadUserFromServer.VVVVV.2 " + getLoginUserUrl);
            JSONObject jsonObject = JSONObject.fromObject(jsonUser);
            log.debug(">>> loadUserFromServer.VVVVV.3 " + getLoginUserUrl);
            Map<String, Object> userMap = new HashMap<>();
            // These four fields are all the cached map holds; other fields in the response are
            // discarded.
            userMap.put("code", jsonObject.get("code"));
            userMap.put("name", jsonObject.get("name"));
            userMap.put("rgcode", jsonObject.get("rgcode"));
            userMap.put("id", jsonObject.get("id"));
            return userMap;
        }
        return null;
    }

    @Component
    private static class Initialization {
        @Autowired
        public Initialization(AppContext appContext, RestTemplate restTemplate, CruxRestTemplate cruxRestTemplate) throws IOException {
            CloudContextUtil.appContext = appContext;
            CloudContextUtil.restTemplate = restTemplate;
            loadCloudProperties();
        }

        public void loadCloudProperties() throws IOException {
                CloudContextUtil.getLoginUserUrl = System.getProperty("cloud.context.userinfo.url", "http://203.0.113.10:31222/auth/oauth/userinfo");

        }
    }

    private static UserInfo getUserInfo() {
        try {
            // currentUser throws InnerException for a context that is unbound, expired or has no
            // user. That exception is mapped to null, so the getters return null instead of
            // throwing; other exceptions still propagate.
            return appContext.currentUser();
        } catch (InnerException e) { // 未登录或登录状态已过期
            return null;
        }
    }
}
