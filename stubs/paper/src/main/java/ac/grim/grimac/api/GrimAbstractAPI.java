// Stand-in of the GrimAC API, as QuavonexCore reaches it by reflection.
package ac.grim.grimac.api;

import ac.grim.grimac.api.event.EventBus;

public interface GrimAbstractAPI {
    EventBus getEventBus();
}
