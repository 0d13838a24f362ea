// Stand-in of the Velocity proxy's connection to a player's client (a plain host for tests and local runs; not the real product).
package com.velocitypowered.proxy.connection;

import java.util.UUID;
import java.util.function.Consumer;

import com.velocitypowered.proxy.protocol.StateRegistry;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * A player's connection: an in-memory Netty channel whose far end stands for the game client. The proxy sits in
 * the pipeline as {@code handler}; whatever is written to the channel passes every outbound handler put before it,
 * and what comes out at the far end is what the client gets.
 */
public final class MinecraftConnection extends ChannelInboundHandlerAdapter {
    /**
     * One daemon thread serves both ends of every connection, so client callbacks from all
     * connections run one at a time.
     */
    private static final EventLoopGroup LOOP = new DefaultEventLoopGroup(1, new DefaultThreadFactory("standin-netty", true));

    private final Channel channel;
    /**
     * Nothing here ever changes this, so getState always returns PLAY; the proxy's own connection
     * class moves through its protocol states.
     */
    private volatile StateRegistry state = StateRegistry.PLAY;

    /** @param client gets each message that reaches the client's end, on the channel's event loop */
    public MinecraftConnection(Consumer<Object> client) {
        LocalAddress address = new LocalAddress("client-" + UUID.randomUUID());
        Channel listener = new ServerBootstrap().group(LOOP).channel(LocalServerChannel.class)
                .childHandler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        try {
                            client.accept(msg);
                        } finally {
                            ReferenceCountUtil.release(msg);
                        }
                    }
                }).bind(address).syncUninterruptibly().channel();
        try {
            channel = new Bootstrap().group(LOOP).channel(LocalChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override protected void initChannel(Channel ch) { ch.pipeline().addLast("handler", MinecraftConnection.this); }
                    }).connect(address).syncUninterruptibly().channel();
        } finally {
            listener.close(); // the one client is in; its channel stays open
        }
    }

    public Channel getChannel() { return channel; }

    public StateRegistry getState() { return state; }

    public void close() {
        channel.close();
    }
}
