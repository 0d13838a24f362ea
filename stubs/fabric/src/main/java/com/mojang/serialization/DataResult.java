// Stand-in of Mojang's serialization library (com.mojang.serialization.DataResult), written from QuavonexCore's calls only.
package com.mojang.serialization;

import java.util.Optional;

/**
 * Here error() is the message string, or null on success, not DataFixerUpper's Optional.
 */
public record DataResult<R>(Optional<R> result, String error) {
    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(Optional.of(value), null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(Optional.empty(), message);
    }
}
