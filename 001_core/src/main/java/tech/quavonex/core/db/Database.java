/*
 * Wraps a Hikari connection pool for a MariaDB server together with an equally sized pool of
 * daemon worker threads, so blocking JDBC work runs off the caller's thread. The query, one,
 * update and insert helpers all go through async, which borrows a pooled connection, passes it to
 * a SqlWork lambda that delegates to Sql, and returns it when the work ends. The connection and
 * ping methods use the pool directly on the calling thread. The close method drains the executor
 * before closing the pool, so queued work can still get connections.
 */
package tech.quavonex.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import tech.quavonex.core.lib.hikari.HikariConfig;
import tech.quavonex.core.lib.hikari.HikariDataSource;

/**
 * Connection-pooled database facade. The query methods run on a dedicated executor and return
 * futures.
 */
public final class Database implements AutoCloseable {

    private final HikariDataSource pool;
    private final ExecutorService executor;
    private final Logger logger;

    public record Settings(String host, int port, String database, String user, String password,
                           int poolSize) {}

    public Database(Settings s, Logger logger) {
        this.logger = logger;
        HikariConfig cfg = new HikariConfig();
        cfg.setPoolName("QuavonexCore");
        // The shipped MariaDB JDBC driver (tech.quavonex.core.lib.mariadb.*, relocated).
        cfg.setDriverClassName("tech.quavonex.core.lib.mariadb.Driver");
        cfg.setJdbcUrl("jdbc:mariadb://" + s.host() + ":" + s.port() + "/" + s.database());
        cfg.setUsername(s.user());
        cfg.setPassword(s.password());
        cfg.setMaximumPoolSize(Math.max(2, s.poolSize()));
        cfg.setMinimumIdle(1);
        cfg.setConnectionTimeout(TimeUnit.SECONDS.toMillis(10));
        cfg.setMaxLifetime(TimeUnit.MINUTES.toMillis(25));
        cfg.setKeepaliveTime(TimeUnit.MINUTES.toMillis(5));
        cfg.addDataSourceProperty("useUnicode", "true");
        cfg.addDataSourceProperty("characterEncoding", "utf8mb4");

        this.pool = new HikariDataSource(cfg);
        // Numbers the worker threads QuavonexCore-DB-1, QuavonexCore-DB-2 and so on.
        AtomicInteger n = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(Math.max(2, s.poolSize()), r -> {
            Thread t = new Thread(r, "QuavonexCore-DB-" + n.incrementAndGet());
            // Daemon threads do not keep the JVM alive if close is never called.
            t.setDaemon(true);
            return t;
        });
    }

    public Connection connection() throws SQLException {
        return pool.getConnection();
    }

    /** Run blocking work on the database executor. */
    public <T> CompletableFuture<T> async(SqlWork<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            // The connection goes back to the pool even when the work throws.
            try (Connection c = pool.getConnection()) {
                return work.run(c);
            } catch (SQLException e) {
                logger.error("Database query failed", e);
                // Only SQLException is logged here, and supplyAsync completes the future
                // exceptionally with this wrapper as the cause.
                throw new RuntimeException(e);
            }
        }, executor);
    }

    public <T> CompletableFuture<List<T>> query(String sql, Sql.RowMapper<T> mapper, Object... p) {
        return async(c -> Sql.query(c, sql, mapper, p));
    }

    public <T> CompletableFuture<Optional<T>> one(String sql, Sql.RowMapper<T> mapper, Object... p) {
        return async(c -> Sql.one(c, sql, mapper, p));
    }

    public CompletableFuture<Integer> update(String sql, Object... p) {
        return async(c -> Sql.update(c, sql, p));
    }

    public CompletableFuture<Long> insert(String sql, Object... p) {
        return async(c -> Sql.insert(c, sql, p));
    }

    /** Connectivity probe — measures one round-trip, returning milliseconds or -1 on failure. */
    public long ping() {
        long start = System.nanoTime();
        try (Connection c = pool.getConnection(); ) {
            // The elapsed time includes taking a connection from the pool, which can block for up
            // to the 10-second connection timeout.
            return c.isValid(5) ? TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) : -1;
        } catch (SQLException e) {
            return -1;
        }
    }

    @FunctionalInterface
    public interface SqlWork<T> {
        T run(Connection c) throws SQLException;
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            // Waits up to 5 seconds for queued work, then interrupts the workers.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.close();
    }
}
