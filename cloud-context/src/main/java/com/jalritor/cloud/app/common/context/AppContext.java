/*
 * Defines the per-user context: resolve the logged-in user, and read or write named values kept
 * for that user's session.
 */
package com.jalritor.cloud.app.common.context;

import com.jalritor.cloud.app.common.user.UserInfo;

public interface AppContext {
    /**
     * 获取当前用户信息
     */
    <T extends UserInfo> T currentUser();

    /**
     * 获取缓存对象
     */
    Object getAttribute(String name);

    /**
     * 添加缓存对象
     */
    void setAttribute(String name, Object object);
}
