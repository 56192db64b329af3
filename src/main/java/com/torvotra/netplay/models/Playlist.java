package com.torvotra.netplay.models;

import java.io.Serializable;

/**
 * One provider access; the saved ones travel to LoginActivity as the "playlist" extra.
 */
public class Playlist implements Serializable {
    private String username;
    private String password;

    public Playlist(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
