// Stand-in of the GrimAC API, as QuavonexCore reaches it by reflection.
package ac.grim.grimac.api;

/** Holds the API once the anticheat is up; until then get() fails. */
public final class GrimAPIProvider {
    private static volatile GrimAbstractAPI api;

    private GrimAPIProvider() {}

    public static GrimAbstractAPI get() {
        if (api == null) throw new IllegalStateException("GrimAC is not loaded yet");
        return api;
    }

    public static void init(GrimAbstractAPI instance) { api = instance; }
}
