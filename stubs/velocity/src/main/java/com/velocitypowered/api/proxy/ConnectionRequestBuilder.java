// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy;

import java.util.concurrent.CompletableFuture;

public interface ConnectionRequestBuilder {
    CompletableFuture<Result> connect();

    void fireAndForget();

    interface Result {
        Status getStatus();

        default boolean isSuccessful() { return getStatus() == Status.SUCCESS; }
    }

    /**
     * Velocity also has CONNECTION_IN_PROGRESS.
     */
    enum Status { SUCCESS, ALREADY_CONNECTED, CONNECTION_CANCELLED, SERVER_DISCONNECTED }
}
