/*
 * Holds one server that the panel lists: the name the spinner shows, its address, and the server
 * and service ids. The connect screen saves those ids as strings in the preferences when the
 * server is chosen, as the tests check with ids 11 and 21.
 */
package com.valtavo.center.models;

/**
 * One server of the panel's list, as the connect screen's spinner shows it.
 */
public class Country {

    private String name;
    private String flagName;
    private String ip;
    private int server_id;
    private int service_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFlagName(String flagName) {
        this.flagName = flagName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getServer_id() {
        return server_id;
    }

    public void setServer_id(int server_id) {
        this.server_id = server_id;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }
}
