// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api;

/** Hands out the anticheat's API once it is ready; the host sets it. */
public final class GrimAPIProvider {
    private static volatile GrimAbstractAPI api;

    /** null until the anticheat has started. */
    public static GrimAbstractAPI get() {
        return api;
    }

    public static void init(GrimAbstractAPI ready) {
        api = ready;
    }
}
