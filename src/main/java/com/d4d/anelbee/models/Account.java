/*
 * Serializable account record holding an auth token, id, email, and a last-sync timestamp that
 * starts at a fixed ISO-8601 UTC default.
 */
package com.d4d.anelbee.models;

import java.io.Serializable;

public class Account implements Serializable {
    public String lastSyncDate = "2000-01-01T09:00:00Z";
    public String authToken;
    public String id;
    public String email;
}
