// Stand-in of the GrimAC anticheat's API, written from the companions' calls only.
package ac.grim.grimac.api;

import ac.grim.grimac.api.event.EventBus;

public interface GrimAbstractAPI {
    EventBus getEventBus();
}
