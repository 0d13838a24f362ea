// Stand-in of the GrimAC anticheat's API (ac.grim.grimac.api.event.GrimEventListener), written from QuavonexCore's calls only.
package ac.grim.grimac.api.event;

@FunctionalInterface
public interface GrimEventListener<T> {
    void handle(T event) throws Exception;
}
