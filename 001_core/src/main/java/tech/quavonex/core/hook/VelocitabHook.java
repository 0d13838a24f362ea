/*
 * Connects staff mode to Velocitab through reflection, so the plugin needs no compile-time link to
 * it. register loads the API, wraps the caller's Visibility in a dynamic proxy implementing
 * Velocitab's vanish integration, and installs it. It then keeps the API instance and its vanish
 * and unvanish methods for update. Last, it subscribes to Velocitab's header-and-footer event so
 * the online token is filled in per viewer. A hook is only produced when all of these lookups
 * succeed; otherwise register gives null.
 */
package tech.quavonex.core.hook;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.ToIntFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;

import org.slf4j.Logger;

/**
 * Hooks into Velocitab, reached by reflection: installs a vanish integration
 * so players in staff mode are hidden from the tab list, and replaces
 * {@code %shotty_online%} in Velocitab's header and footer.
 */
public final class VelocitabHook {

    private final Logger logger;
    private final Object api; // the VelocitabAPI instance
    /**
     * Both are looked up on the API class with a Player parameter; update picks vanish when its
     * flag is true and unVanish otherwise, always invoking on api.
     */
    private final Method vanish, unVanish;

    private VelocitabHook(Logger logger, Object api, Method vanish, Method unVanish) {
        this.logger = logger;
        this.api = api;
        this.vanish = vanish;
        this.unVanish = unVanish;
    }

    /** Whether Velocitab's API is reachable at all. */
    public static boolean ready() {
        // Loads the API class and calls its static getInstance. A missing class or method, a
        // failing call or a linking error all count as not ready, with nothing logged.
        try {
            Class.forName("net.william278.velocitab.api.VelocitabAPI")
                    .getMethod("getInstance").invoke(null);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** The two questions the vanish integration has to answer. */
    public interface Visibility {
        /**
         * Velocitab passes player names, not Player objects; the proxy handler forwards the first
         * argument as viewer and the second as target.
         */
        boolean canSee(String viewer, String target);
        boolean isVanished(String name);
    }

    /**
     * A null result means Velocitab is absent (quietly) or the hook could not be built (logged as
     * a warning); a non-null hook is what callers keep for update.
     */
    public static VelocitabHook register(Object plugin, ProxyServer proxy, Logger logger,
                                          Visibility visibility, ToIntFunction<Player> visibleCount) {
        try {
            Class<?> apiClass = Class.forName("net.william278.velocitab.api.VelocitabAPI");
            Class<?> integrationClass = Class.forName("net.william278.velocitab.vanish.VanishIntegration");
            Object api = apiClass.getMethod("getInstance").invoke(null);

            // Answers the two vanish questions and the Object methods; other default
            // methods keep their own behaviour and anything else returns null.
            InvocationHandler handler = (proxied, method, args) -> switch (method.getName()) {
                case "canSee" -> visibility.canSee((String) args[0], (String) args[1]);
                case "isVanished" -> visibility.isVanished((String) args[0]);
                case "toString" -> "QuavonexCore staff mode";
                // Identity hash and identity equality keep the proxy equal only to itself, so
                // hashCode agrees with equals.
                case "hashCode" -> System.identityHashCode(proxied);
                case "equals" -> proxied == args[0];
                default -> method.isDefault() ? InvocationHandler.invokeDefault(proxied, method, args) : null;
            };
            // The proxy is defined in Velocitab's own class loader, the one that loaded the
            // interface it implements.
            Object integration = Proxy.newProxyInstance(integrationClass.getClassLoader(),
                    new Class<?>[]{integrationClass}, handler);
            apiClass.getMethod("setVanishIntegration", integrationClass).invoke(api, integration);

            VelocitabHook hook = new VelocitabHook(logger,
                    api,
                    apiClass.getMethod("vanishPlayer", Player.class),
                    apiClass.getMethod("unVanishPlayer", Player.class));
            // Failures in here are only logged at debug level and never stop register from
            // returning the hook.
            hook.listenForHeaderFooter(plugin, proxy, visibleCount);
            logger.info("Velocitab: staff in staff mode are hidden from the tab list");
            return hook;
        } catch (ClassNotFoundException e) {
            // Velocitab is not installed.
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.warn("Could not hook into Velocitab, so staff mode will not hide players from the tab list: {}", e.toString());
            return null;
        }
    }

    public void update(Player player, boolean vanished) {
        try {
            (vanished ? vanish : unVanish).invoke(api, player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.warn("Velocitab could not update the tab list for {}: {}", player.getUsername(), e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private void listenForHeaderFooter(Object plugin, ProxyServer proxy, ToIntFunction<Player> visibleCount) {
        // Only the exact value "off" skips the listener; an unset property or any other value
        // leaves it on.
        if ("off".equals(System.getProperty("shottycore.tab-event"))) return;
        try {
            Class<?> eventClass = Class.forName("net.william278.velocitab.api.TabHeaderFooterEvent");
            Method getPlayer = eventClass.getMethod("getPlayer");
            Method getHeader = eventClass.getMethod("getHeader");
            Method getFooter = eventClass.getMethod("getFooter");
            Method setHeader = eventClass.getMethod("setHeader", Component.class);
            Method setFooter = eventClass.getMethod("setFooter", Component.class);
            // The event's getPlayer gives Velocitab's own player wrapper; its getPlayer yields the
            // Velocity Player used for the count.
            Method velocityPlayer = getPlayer.getReturnType().getMethod("getPlayer");

            // LAST so other listeners have set the header and footer first.
            proxy.getEventManager().register(plugin, eventClass, PostOrder.LAST, event -> {
                try {
                    Player viewer = (Player) velocityPlayer.invoke(getPlayer.invoke(event));
                    // The count is taken once per event, so header and footer show the same
                    // number. If the viewer can see 12 players, "Online: %shotty_online%" becomes
                    // "Online: 12".
                    TextReplacementConfig swap =
                            TextReplacementConfig.builder()
                                    .matchLiteral("%shotty_online%")
                                    .replacement(String.valueOf(visibleCount.applyAsInt(viewer)))
                                    .build();
                    Component header = (Component) getHeader.invoke(event);
                    Component footer = (Component) getFooter.invoke(event);
                    // A null header or footer is left unset rather than replaced.
                    if (header != null) setHeader.invoke(event, header.replaceText(swap));
                    if (footer != null) setFooter.invoke(event, footer.replaceText(swap));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    logger.debug("Velocitab header/footer hook failed: {}", e.toString());
                }
            });
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.debug("Velocitab has no header/footer event; {} will not be replaced: {}", ONLINE_TOKEN, e.toString());
        }
    }

    /** Placeholder replaced with the number of players the viewer can see. */
    public static final String ONLINE_TOKEN = "%shotty_online%";
}
