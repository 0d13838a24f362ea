// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api;

/** Hands out the anticheat's API once it is ready; the host sets it. */
public final class GrimAPIProvider {
    private static volatile GrimAbstractAPI api;
    /** A server's own anticheat, where several servers share one JVM: set on the thread that runs that server. */
    private static final ThreadLocal<GrimAbstractAPI> SERVER = new ThreadLocal<>();

    /** null until the anticheat has started. */
    public static GrimAbstractAPI get() {
        GrimAbstractAPI own = SERVER.get();
        return own != null ? own : api;
    }

    public static void init(GrimAbstractAPI ready) {
        api = ready;
    }

    /** The API that code on the calling thread (a server's main thread) gets, before the one {@link #init} set. */
    public static void initHere(GrimAbstractAPI ready) {
        SERVER.set(ready);
    }
}
