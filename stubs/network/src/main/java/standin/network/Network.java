/*
 * Stand-in of the whole network host, for local runs: starts in one JVM the outside-service stand-ins (VPN check,
 * IP-to-country file, web map), the payment service stand-in, a real SMTP server (GreenMail), the backend servers
 * with the companions (Backends) and the Velocity stand-in proxy that runs the plugin (with the LuckPerms stand-in,
 * which the proxy stand-in installs).
 */
package standin.network;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velocitypowered.proxy.standin.StandInLauncher;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import standin.services.Services;
import tech.quavonex.stub.payments.PaymentService;

/**
 * Arguments: {@code --services-port n} (default 8091), {@code --payments-port n} (8092), {@code --smtp-port n}
 * (3025), {@code --paper name=plugin.jar} (a Paper server in {@code servers/<name>} with that plugin, at the address
 * {@code --server name=...} gives it), {@code --fabric name} (a Fabric server with the mod on the class path, its
 * config in {@code servers/<name>/config}); every other argument goes to the proxy stand-in ({@code --server},
 * {@code --plugin}, ...). All listen on 127.0.0.1. Lines are read as the proxy stand-in reads them, plus {@code mail}:
 * the mails the SMTP server received; {@code bconsole <server> <line>}: a backend's console runs a command;
 * {@code op <server> <name>}: the player is an operator there; {@code look <server> <name>}: what the player's client
 * shows of them there; {@code walk <server> <name> <x> <y> <z>}: the player walks there; {@code vote <name> <site>}:
 * the Paper server's Votifier hears a vote; {@code flag <server> <name> <check> [violations] [verbose]}: that server's
 * GrimAC flags the player.
 */
public final class Network {
    private Network() { }

    public static void main(String[] args) throws Exception {
        int servicesPort = 8091;
        int paymentsPort = 8092;
        int smtpPort = 3025;
        List<String> proxyArgs = new ArrayList<>();
        Map<String, InetSocketAddress> addresses = new HashMap<>();
        String paper = null;
        String fabric = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--services-port" -> servicesPort = Integer.parseInt(args[i + 1]);
                case "--payments-port" -> paymentsPort = Integer.parseInt(args[i + 1]);
                case "--smtp-port" -> smtpPort = Integer.parseInt(args[i + 1]);
                case "--paper" -> paper = args[i + 1];
                case "--fabric" -> fabric = args[i + 1];
                default -> proxyArgs.addAll(List.of(args[i], args[i + 1]));
            }
            if (args[i].equals("--server")) {
                String[] nv = args[i + 1].split("=", 2);
                int colon = nv[1].lastIndexOf(':');
                addresses.put(nv[0], new InetSocketAddress(nv[1].substring(0, colon), Integer.parseInt(nv[1].substring(colon + 1))));
            }
        }
        Services services = new Services(servicesPort);
        PaymentService payments = PaymentService.start(paymentsPort);
        // Any user name and password are taken, as a mail provider's would be for this run's sender.
        GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        print("[network] VPN check " + services.vpnUrl() + ", IP-to-country file " + services.geoipUrl()
                + ", web map " + services.mapUrl() + ", payments " + payments.baseUrl());
        print("[network] SMTP server on 127.0.0.1:" + smtpPort + ". On the panel's Account page, \"Save e-mail settings\": host"
                + " 127.0.0.1, port " + smtpPort + ", encryption none, any user name and sender (e.g. staff@network.test);"
                + " the line 'mail' shows what it received.");

        // Backends: the companions' hosts (Paper, Fabric) start here, before the proxy, each on the address that
        // bin/run names with --server.
        Backends backends = new Backends(Network::print);
        if (paper != null) {
            String[] nj = paper.split("=", 2);
            backends.paper(nj[0], address(addresses, nj[0]), new File("servers", nj[0]), new File(nj[1]));
            print("[network] Paper server " + nj[0] + " with " + nj[1] + " at " + address(addresses, nj[0]));
        }
        if (fabric != null) {
            backends.fabric(fabric, address(addresses, fabric), Path.of("servers", fabric, "config"));
            print("[network] Fabric server " + fabric + " at " + address(addresses, fabric));
        }

        StandInLauncher.run(proxyArgs.toArray(String[]::new), Map.of("mail", rest -> mails(smtp),
                "bconsole", rest -> {
                    String[] w = rest.split(" +", 2);
                    backends.console(w[0], w.length > 1 ? w[1] : "");
                },
                "op", rest -> {
                    String[] w = rest.split(" +");
                    backends.op(w[0], w[1]);
                },
                "look", rest -> {
                    String[] w = rest.split(" +");
                    backends.look(w[0], w[1]);
                },
                "walk", rest -> {
                    String[] w = rest.split(" +");
                    backends.move(w[0], w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                },
                "flag", rest -> {
                    String[] w = rest.split(" +", 5);
                    backends.flag(w[0], w[1], w[2], w.length > 3 ? Double.parseDouble(w[3]) : 1, w.length > 4 ? w[4] : "");
                },
                "vote", rest -> {
                    String[] w = rest.split(" +");
                    if (backends.paper == null) throw new IllegalStateException("no Paper server runs here");
                    backends.paper.vote(w[0], w[1]);
                }));
        backends.close();
        smtp.stop();
        payments.close();
        services.stop();
        System.exit(0);
    }

    private static InetSocketAddress address(Map<String, InetSocketAddress> addresses, String server) {
        InetSocketAddress a = addresses.get(server);
        if (a == null) throw new IllegalArgumentException("--server " + server + "=host:port is needed for its backend");
        return a;
    }

    private static void mails(GreenMail smtp) {
        MimeMessage[] got = smtp.getReceivedMessages();
        if (got.length == 0) print("[mail] none received");
        for (int i = 0; i < got.length; i++) {
            try {
                MimeMessage m = got[i];
                print("[mail " + (i + 1) + "] to " + String.join(", ", m.getHeader("To")) + " from "
                        + String.join(", ", m.getHeader("From")) + ": " + m.getSubject() + "\n" + text(m).strip());
            } catch (Exception e) {
                print("[mail " + (i + 1) + "] unreadable: " + e);
            }
        }
    }

    /** The plain-text part of a mail (the first one of a multipart). */
    private static String text(Part part) throws Exception {
        if (part.isMimeType("text/plain")) return String.valueOf(part.getContent());
        if (part.getContent() instanceof Multipart mp) {
            for (int i = 0; i < mp.getCount(); i++) {
                String t = text(mp.getBodyPart(i));
                if (!t.isEmpty()) return t;
            }
        }
        return "";
    }

    private static void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }
}
