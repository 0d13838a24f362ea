// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy;

import java.util.concurrent.CompletableFuture;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public interface ConnectionRequestBuilder {
    RegisteredServer getServer();

    CompletableFuture<Result> connect();

    void fireAndForget();

    interface Result {
        Status getStatus();

        default boolean isSuccessful() { return getStatus() == Status.SUCCESS; }
    }

    enum Status { SUCCESS, ALREADY_CONNECTED, CONNECTION_CANCELLED, SERVER_DISCONNECTED }
}
