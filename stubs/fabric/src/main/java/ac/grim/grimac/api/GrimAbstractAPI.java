// Stand-in of the GrimAC anticheat's API (ac.grim.grimac.api.GrimAbstractAPI), written from QuavonexCore's calls only.
package ac.grim.grimac.api;

import ac.grim.grimac.api.event.EventBus;

public interface GrimAbstractAPI {
    EventBus getEventBus();
}
