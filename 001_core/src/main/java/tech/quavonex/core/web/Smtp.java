/*
 * Sends one mail through an SMTP conversation on a raw socket. send checks both addresses,
 * connects, and adds TLS either at once (for "tls", which is also the default when security is
 * null) or after STARTTLS (for "starttls"); any other value sends without TLS. It then greets,
 * logs in when a user name is set, and walks MAIL FROM, RCPT TO and DATA. Talk reads and writes on
 * the current socket, turns each reply into its code and throws Refused on an unexpected one;
 * message builds what DATA carries.
 */
package tech.quavonex.core.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class Smtp {

	/**
	 * Used for connecting and as the read timeout on both the plain and the TLS socket.
	 */
	private static final int TIMEOUT_MILLIS = 15_000;

	record Server(String host, int port, String security, String username, String password) {
	}

	record Mail(String fromName, String fromAddress, String to, String subject, String text,
			String html) {
	}

	/**
	 * Marks a server that answered but refused, as opposed to a network or read failure.
	 */
	static final class Refused extends IOException {

		Refused(String message) {
			super(message);
		}
	}

	private Smtp() {
	}

	/**
	 * Only plain ASCII local parts and dotted domains pass, which also keeps CR and LF out of the
	 * commands and headers that use these addresses.
	 */
	static boolean address(String text) {
		return text != null && text.length() <= 190
				&& text.matches("[A-Za-z0-9._%+-]{1,64}@[A-Za-z0-9-]{1,63}(\\.[A-Za-z0-9-]{1,63})*\\.[A-Za-z]{2,24}");
	}

	static void send(Server server, Mail mail) throws IOException {
		if (!address(mail.fromAddress())) {
			throw new IOException("The sender address is not an email address");
		}
		if (!address(mail.to())) {
			throw new IOException("The receiver is not an email address");
		}
		String security = server.security() == null ? "tls" : server.security().toLowerCase(Locale.ROOT);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(server.host(), server.port()), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			if (security.equals("tls")) {
				// With "tls" the handshake happens before the greeting is read, so the whole
				// conversation is encrypted.
				socket = encrypt(socket, server);
			}
			Talk talk = new Talk(socket);
			talk.expect(220, "greeting");
			// The sender's domain is used for EHLO and for the Message-ID.
			String domain = mail.fromAddress().substring(mail.fromAddress().indexOf('@') + 1);
			talk.say("EHLO " + domain, 250);
			if (security.equals("starttls")) {
				talk.say("STARTTLS", 220);
				socket = encrypt(socket, server);
				// After STARTTLS a new Talk reads the encrypted stream, and EHLO is sent again
				// because the earlier greeting no longer counts.
				talk = new Talk(socket);
				talk.say("EHLO " + domain, 250);
			}
			if (server.username() != null && !server.username().isEmpty()) {
				// AUTH PLAIN carries NUL, user name, NUL and password in base64; replies 500, 502
				// or 504 fall back to AUTH LOGIN, and only 235 counts as logged in.
				String plain = "\0" + server.username() + "\0"
						+ (server.password() == null ? "" : server.password());
				int code = talk.ask("AUTH PLAIN "
						+ Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)));
				if (code == 504 || code == 502 || code == 500) {
					talk.say("AUTH LOGIN", 334);
					talk.say(Base64.getEncoder()
							.encodeToString(server.username().getBytes(StandardCharsets.UTF_8)), 334);
					code = talk.ask(Base64.getEncoder().encodeToString(
							(server.password() == null ? "" : server.password())
							.getBytes(StandardCharsets.UTF_8)));
				}
				if (code != 235) {
					throw new Refused("The mail server did not accept the user name and password ("
							+ talk.last + ")");
				}
			}
			talk.say("MAIL FROM:<" + mail.fromAddress() + ">", 250);
			int rcpt = talk.ask("RCPT TO:<" + mail.to() + ">");
			// 251 also accepts the receiver, when the server will forward the mail.
			if (rcpt != 250 && rcpt != 251) {
				throw new Refused("The mail server refused the receiver (" + talk.last + ")");
			}
			talk.say("DATA", 354);
			// message ends in CRLF, so "." goes out on its own line; base64 lines never start with
			// a dot, so no dot-doubling is needed.
			talk.raw(message(mail, domain));
			talk.say(".", 250);
			// The mail is already accepted here, so a failed QUIT is ignored.
			try {
				talk.ask("QUIT");
			} catch (IOException ignored) {
			}
		} finally {
			try {
				// socket points to the outermost socket, and closing a TLS socket also closes the
				// plain one under it.
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static Socket encrypt(Socket plain, Server server) throws IOException {
		// Wraps the already-connected socket; HTTPS endpoint identification makes the handshake
		// check the certificate against server.host.
		SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket(plain, server.host(), server.port(), true);
		SSLParameters params = ssl.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(params);
		ssl.setSoTimeout(TIMEOUT_MILLIS);
		ssl.startHandshake();
		return ssl;
	}

	private static final class Talk {

		private final BufferedReader in;
		private final OutputStream out;
		/**
		 * Latest reply line, cut to 200 characters, quoted in error messages.
		 */
		String last = "";

		Talk(Socket socket) throws IOException {
			this.in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			this.out = socket.getOutputStream();
		}

		int read() throws IOException {
			String line;
			do {
				line = in.readLine();
				if (line == null) {
					throw new IOException("The mail server closed the connection");
				}
				last = line.length() > 200 ? line.substring(0, 200) : line;
			} while (line.length() > 3 && line.charAt(3) == '-');
			try {
				return Integer.parseInt(line.substring(0, Math.min(3, line.length())));
			} catch (NumberFormatException e) {
				throw new IOException("Not a mail server's answer: " + last);
			}
		}

		void expect(int code, String what) throws IOException {
			int got = read();
			if (got != code) {
				throw new Refused("The mail server refused the " + what + " (" + last + ")");
			}
		}

		int ask(String command) throws IOException {
			raw(command + "\r\n");
			return read();
		}

		void say(String command, int code) throws IOException {
			int got = ask(command);
			if (got != code) {
				// Errors name only the verb, "MAIL FROM:<x>" giving "MAIL"; AUTH commands are
				// named just AUTH, which keeps the encoded credentials out of the message.
				String what = command.startsWith("AUTH") ? "AUTH"
						: command.split("[ :]", 2)[0];
				throw new Refused("The mail server refused "
						+ (what.equals(".") ? "the message" : what) + " (" + last + ")");
			}
		}

		void raw(String text) throws IOException {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/**
	 * With no html, the message is a single base64 text part; otherwise it is
	 * multipart/alternative with text first, then html.
	 */
	static String message(Mail mail, String domain) {
		// The base64 alphabet has no dash, so this boundary cannot appear inside an encoded part.
		String boundary = "sc-" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder m = new StringBuilder(2048);
		m.append("From: ")
				.append(mail.fromName() != null && !mail.fromName().isBlank()
						? word(mail.fromName()) + " " : "")
				.append('<').append(mail.fromAddress()).append(">\r\n");
		m.append("To: <").append(mail.to()).append(">\r\n");
		m.append("Subject: ").append(word(mail.subject())).append("\r\n");
		m.append("Date: ")
				.append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n");
		m.append("Message-ID: <").append(UUID.randomUUID()).append('@').append(domain)
				.append(">\r\n");
		m.append("MIME-Version: 1.0\r\n");
		m.append("Auto-Submitted: auto-generated\r\n");
		if (mail.html() == null) {
			m.append("Content-Type: text/plain; charset=UTF-8\r\n"
					+ "Content-Transfer-Encoding: base64\r\n\r\n")
					.append(body(mail.text()));
		} else {
			m.append("Content-Type: multipart/alternative; boundary=\"").append(boundary)
					.append("\"\r\n\r\n");
			m.append("--").append(boundary).append("\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n"
					+ "Content-Transfer-Encoding: base64\r\n\r\n")
					.append(body(mail.text()));
			m.append("--").append(boundary).append("\r\n"
					+ "Content-Type: text/html; charset=UTF-8\r\n"
					+ "Content-Transfer-Encoding: base64\r\n\r\n")
					.append(body(mail.html()));
			m.append("--").append(boundary).append("--\r\n");
		}
		return m.toString();
	}

	/**
	 * MIME base64 in 76-character CRLF lines, with a final CRLF so the next boundary starts on its
	 * own line.
	 */
	private static String body(String text) {
		return Base64.getMimeEncoder(76, new byte[] { 13, 10 })
				.encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\r\n";
	}

	/**
	 * Tabs and line breaks become spaces and the text is cut to 150 characters; text in the plain
	 * set is kept as it is, and anything else becomes a UTF-8 base64 encoded-word, for example a
	 * subject holding "é".
	 */
	private static String word(String text) {
		String clean = text.replaceAll("[\\r\\n\\t]+", " ").strip();
		if (clean.length() > 150) {
			clean = clean.substring(0, 150);
		}
		if (clean.matches("[A-Za-z0-9 .,:;!?()'#/&+=_-]*")) {
			return clean;
		}
		return "=?UTF-8?B?"
				+ Base64.getEncoder().encodeToString(clean.getBytes(StandardCharsets.UTF_8))
				+ "?=";
	}
}
