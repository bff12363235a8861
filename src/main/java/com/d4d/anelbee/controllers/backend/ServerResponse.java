/*
 * Holds a server reply as text plus an integer status. A new instance starts with an empty reply
 * and status 0.
 */
package com.d4d.anelbee.controllers.backend;

public class ServerResponse {


    public ServerResponse() {
        server_output = "";
        server_status = 0;
    }

    public void setStatus(int server_status) {
        this.server_status = server_status;
    }

    public void setReply(String server_output) {
        this.server_output = server_output;
    }

    /**
     * Sets both fields at once, with the same result as the no-argument constructor followed by
     * setStatus and setReply.
     */
    public ServerResponse(int status, String reply) {
        this.server_status = status;
        this.server_output = reply;
    }

    /**
     *  reply of server
     */
    String server_output;

    /**
     *  status of the reply
     */
    int server_status;
}
