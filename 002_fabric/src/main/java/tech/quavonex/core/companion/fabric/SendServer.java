package tech.quavonex.core.companion.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends a player to another server of the network, through the proxy.
 *
 * The server asks its player to switch with the "bungeecord:main" plugin
 * message: write "Connect" and a server name, hand it to the player, and
 * the proxy switches them. This writes that message.
 */
public final class SendServer {
	private SendServer() {
	}

	/**
	 * The payload is the raw message bytes with no added length. The codec writes them as they are
	 * and reads every remaining byte.
	 */
	public record BungeePayload(byte[] data) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<BungeePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bungeecord", "main")
		);
		public static final StreamCodec<FriendlyByteBuf, BungeePayload> CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> buffer.writeBytes(payload.data()),
			buffer -> {
				byte[] bytes = new byte[buffer.readableBytes()];
				buffer.readBytes(bytes);
				return new BungeePayload(bytes);
			}
		);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Server names the command accepts: plain words of up to 32 characters. */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");

	/** When each player was last sent, so repeats within three seconds are ignored. */
	private static final Map<UUID, Long> lastSent = new ConcurrentHashMap<>();

	public static void register() {
		// The clientbound play type must be registered before ServerPlayNetworking.send can carry
		// this payload.
		PayloadTypeRegistry.clientboundPlay().register(BungeePayload.TYPE, BungeePayload.CODEC);

		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> register(dispatcher));
	}

	private static void register(final CommandDispatcher<CommandSourceStack> d) {
		d.register(
			Commands.literal("sendserver")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(
					Commands.argument("players", EntityArgument.players())
						.then(
							Commands.argument("server", StringArgumentType.word())
								.executes(c -> {
									String server = StringArgumentType.getString(c, "server");
									// A bad name sends nobody and returns 0.
									if (!NAME.matcher(server).matches()) {
										return 0;
									}
									int n = 0;
									for (ServerPlayer p : EntityArgument.getPlayers(c, "players")) {
										if (send(p, server)) {
											n++;
										}
									}
									// Counts only the players actually sent. Those still in their
									// cooldown are left out.
									return n;
								})
						)
				)
		);
	}

	/** Sends one player to a server of the network; false if that did not happen. */
	public static boolean send(final ServerPlayer player, final String server) {
		long now = System.currentTimeMillis();
		Long before = lastSent.get(player.getUUID());
		// For example, a player sent at 10000 ms is refused at 12500 and allowed again at 13000.
		if (before != null && now - before < 3000) {
			return false;
		}
		// The time is recorded before writing, so a failed write still starts the cooldown.
		lastSent.put(player.getUUID(), now);

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF writes a two-byte length and then the text. "Connect" takes 9 bytes.
			out.writeUTF("Connect");
			out.writeUTF(server);
			ServerPlayNetworking.send(player, new BungeePayload(bytes.toByteArray()));
			return true;
		} catch (IOException exception) {
			return false;
		}
	}

	/**
	 * Entries stay in the map until removed here.
	 */
	public static void forget(final UUID player) {
		lastSent.remove(player);
	}
}
