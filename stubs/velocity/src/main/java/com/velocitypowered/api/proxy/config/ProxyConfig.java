// Stand-in of the Velocity API (written from QuavonexCore's calls only; not the real product).
package com.velocitypowered.api.proxy.config;

import java.util.List;

public interface ProxyConfig {
    List<String> getAttemptConnectionOrder();
}
