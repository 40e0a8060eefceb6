/*
 * Serializable holder of the logged-in user's profile, flags and credentials. NotificationService
 * reads one through CompanyPrefsStore.loadUser from the "userInfo" preferences and uses getLogin
 * and getUserId. The defaults describe a user who is neither logged in nor remembered.
 */
package com.zenritor.bigdata.android.model.entity;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class User implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized users readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until setUserId is called; callers that unbox it need an id to have
     * been set.
     */
    private Integer userId;
    private String userName;
    private String password;
    private String name;
    private String mobile;
    private String company;
    private String dutyName;
    // 与 userInfo 偏好中的缺省值一致
    private int duty = -123;
    private int islocked = 1;
    private boolean remember = false;
    /**
     * False by default, so a User that has not been filled from stored data counts as logged out.
     */
    private boolean login = false;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDutyName() {
        return dutyName;
    }

    public void setDutyName(String dutyName) {
        this.dutyName = dutyName;
    }

    public int getDuty() {
        return duty;
    }

    public void setDuty(int duty) {
        this.duty = duty;
    }

    public int getIslocked() {
        return islocked;
    }

    public void setIslocked(int islocked) {
        this.islocked = islocked;
    }

    public boolean getRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public boolean getLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }
}
