// Stand-in of the Fabric loader and Fabric API (net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents), written from QuavonexCore's calls only.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(all -> (e, s, a) -> {
        for (AllowDamage c : all) if (!c.allowDamage(e, s, a)) return false;
        return true;
    });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }
}
