/*
 * Holds a chat user's profile: a user id fixed at construction, plus name, avatar, email and
 * phone. It also keeps location, browser, platform, device, network address, host name and user
 * agent. Each of these starts null and changes only through its setter. Role maps member and admin
 * to the lowercase strings its getValue returns.
 */
package com.milatro.messaging;

/**
 * A chat user's profile.
 */
public class User extends MilatroObject {
    public enum Role {
        /**
         * getValue returns these strings as written, e.g. ADMIN gives "admin".
         */
        MEMBER("member"), ADMIN("admin");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Final and the only constructor argument, so a User keeps the id it was built with; no setter
     * can change it.
     */
    private final String userId;
    /**
     * Every field from here on starts null, and only its own setter assigns it.
     */
    private String name;
    private String avatarUrl;
    private String email;
    private String phone;
    private String location;
    private String browser;
    private String platform;
    private String device;
    private String ipAddress;
    private String hostName;
    private String userAgent;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
