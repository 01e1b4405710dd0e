/*
 * Plain mutable holder of a user's id, username and enabled flag, with getters and setters only.
 */
package com.jalritor.cloud.app.common.user;

/**
 * 当前登录用户信息
 */
public class UserInfo {
    /**
     * The id is a Long so values past the int range, such as 3000000000, still fit.
     */
    private Long id;

    private String username;

    private Boolean enabled;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
