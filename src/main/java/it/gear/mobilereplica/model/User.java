/*
 * Mutable holder for a user's name, password and URL, stored and returned exactly as set.
 */
package it.gear.mobilereplica.model;

/**
 * The logged-in user as stored in the Users table (password encrypted).
 */
public class User {

    private String username;
    /**
     * Holds whatever string the setter receives; this class does no encoding or decoding of it.
     */
    private String password;
    private String url;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
