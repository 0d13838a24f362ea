// Stand-in of the GrimAC API, as QuavonexCore reaches it by reflection.
package ac.grim.grimac.api.event;

@FunctionalInterface
public interface GrimEventListener<T> {
    void handle(T event) throws Throwable;
}
