/*
 * Shared harness for the HTTP tests. start makes an app folder, picks a port, passes both and the
 * import folder to the program through system properties, and keeps the returned host. fetch does
 * the HTTP work, and call, get and api are thinner layers over it. All state is static, so each
 * test class starts one program and its tests share it.
 */
package com.ei.inspect;

import com.emergentideas.webhandle.WebAppHost;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * Starts the program through its own start, on a free port with a new app folder,
 * and calls it over HTTP.
 */
public abstract class ProgramTest {

	/**
	 * Name:password pairs, sent as Basic authorization, one for each group of user.
	 */
	protected static final String ADMIN = "admin:admin", INSPECTOR = "inspector:inspector", STAFF = "staff:staff", CITY = "city:city";

	protected static File app;
	protected static int port;
	protected static WebAppHost host;
	/**
	 * The response code of the most recent fetch. Each call overwrites it, so tests read it right
	 * after the call they check.
	 */
	protected static int status;

	protected static void start(File importFolder) throws Exception {
		app = Files.createTempDirectory("inspect-app").toFile();
		// Port 0 lets the OS choose a free port. The socket is closed at once, so the port is free
		// again when the program binds it.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("app", app.getPath());
		System.setProperty("port", "" + port);
		System.setProperty("import", importFolder == null ? app.getPath() : importFolder.getPath());
		host = Main.start();
	}

	/** Sends the body, in which ' stands for ", as JSON; keeps the status in status. */
	protected static byte[] fetch(String method, String path, String user, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so a 302 stays visible in status.
		c.setInstanceFollowRedirects(false);
		if(user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		if(body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			// Every ' becomes ", so a body cannot carry a literal apostrophe.
			c.getOutputStream().write(body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		}
		status = c.getResponseCode();
		// For codes of 400 and up the body is read from the error stream. That stream may be null,
		// which gives an empty array.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? new byte[0] : IOUtils.toByteArray(in);
	}

	protected static String call(String method, String path, String user, String body) throws Exception {
		return new String(fetch(method, path, user, body), StandardCharsets.UTF_8);
	}

	protected static String get(String path, String user) throws Exception {
		return call("GET", path, user, null);
	}

	/** Calls the tablet API as an inspector and reads the JSON answer. */
	protected static JsonNode api(String path, String body) throws Exception {
		// A null body makes a GET, and any other body makes a POST.
		return new ObjectMapper().readTree(call(body == null ? "GET" : "POST", "/api/v1" + path, INSPECTOR, body));
	}
}
