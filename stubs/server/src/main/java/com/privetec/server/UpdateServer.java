/*
 * Stand-in for the vendor's update and licence servers: a small HTTP server on 127.0.0.1 only.
 *
 * Usage: java -jar update-server.jar <folder> <port>   (port 0 = any free port)
 * Point the program at it with the per-user setting updateServerUrl = http://127.0.0.1:<port>/
 *
 * <folder> is laid out like the install tree (irlink.lite/..., plugins/..., ...). A file
 * setup.sh at its top is the installer; it is not part of the file list.
 *
 * GET /update/<product>    the file list, computed from <folder> at each request:
 *                          <update product="<product>" installer="installer/setup.sh">
 *                          <file path="irlink.lite/irlink.lite.jar" size="123" sha1="<hex>"/> ...
 *                          </update>   (installer only when setup.sh exists)
 * GET /installer/setup.sh  the installer (404 when absent)
 * GET /licence?key=<key>   the licence verdict: always "refused"
 */
package com.privetec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public class UpdateServer {

	private static final String INSTALLER = "setup.sh";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}//main

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/update/", exchange -> {
			String product = exchange.getRequestURI().getPath().substring("/update/".length());
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update product=\"")
					.append(escape(product)).append('"');
			if (new File(folder, INSTALLER).isFile()) {
				xml.append(" installer=\"installer/").append(INSTALLER).append('"');
			}
			xml.append(">\n");
			list(folder, "", xml);
			reply(exchange, 200, "text/xml; charset=UTF-8", xml.append("</update>\n").toString());
		});
		server.createContext("/installer/" + INSTALLER, exchange -> {
			File installer = new File(folder, INSTALLER);
			if (installer.isFile()) {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, installer.length());
				Files.copy(installer.toPath(), exchange.getResponseBody());
				exchange.close();
			} else {
				reply(exchange, 404, "text/plain", "no installer\n");
			}
		});
		server.createContext("/licence", exchange -> reply(exchange, 200, "text/plain; charset=UTF-8", "refused\n"));
		server.start();
		return server;
	}//start

	private static void list(File dir, String prefix, StringBuilder xml) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String path = prefix + file.getName();
			if (file.isDirectory()) {
				list(file, path + "/", xml);
			} else if (!path.equals(INSTALLER)) {
				xml.append("<file path=\"").append(escape(path)).append("\" size=\"").append(file.length())
						.append("\" sha1=\"").append(sha1(file)).append("\"/>\n");
			}
		}
	}//list

	private static String sha1(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				md.update(buffer, 0, n);
			}
			return HexFormat.of().formatHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}//sha1

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}//escape

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}//reply
}
