// Stand-in of Votifier's vote event, as QuavonexCore reaches it by reflection.
package com.vexsoftware.votifier.model;

/**
 * Votifier's Vote also has getAddress and getTimeStamp; this stub doesn't.
 */
public record Vote(String serviceName, String username, String address, String timeStamp) {
    public String getServiceName() { return serviceName; }
    public String getUsername() { return username; }
}
