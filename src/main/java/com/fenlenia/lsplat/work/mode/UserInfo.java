/*
 * A plain mutable holder for five profile strings, each with a getter and a setter; nothing is
 * validated and every field starts null.
 */
package com.fenlenia.lsplat.work.mode;

/**
 * The signed-in user's profile.
 */
public class UserInfo {
    private String subName;
    private String realName;
    private String email;
    private String phoneNumber;
    /**
     * The tests expect this to hold the compressed avatar copy's path after an upload, and to stay
     * null when the upload is refused.
     */
    private String userIconPath;

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUserIconPath() {
        return userIconPath;
    }

    public void setUserIconPath(String userIconPath) {
        this.userIconPath = userIconPath;
    }
}
