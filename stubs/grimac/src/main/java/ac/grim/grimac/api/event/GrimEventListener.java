// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api.event;

@FunctionalInterface
public interface GrimEventListener<T> {
    void handle(T event) throws Exception;
}
