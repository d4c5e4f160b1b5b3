/*
 * Tests HttpController's static GET and POST helpers against an in-process HttpServer on a free
 * loopback port, started once for the class. Each context returns a fixed body, echoes the request
 * body with its Content-Type, or answers status 500 while counting the hits in failures. The tests
 * cover JSON object and array parsing, decoding text in the charset the response declares,
 * round-tripping non-ASCII JSON through POST, and a 500 surfacing as IOException.
 */
package br.com.meltevo.blackwallet.launcher.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpControllerTest {

	static HttpServer server;
	static String url;
	/**
	 * Counts requests to /fail; the handler threads and the test thread both touch it, hence an
	 * atomic counter.
	 */
	static final AtomicInteger failures = new AtomicInteger();

	/**
	 * Declares the exact body length before writing, then closes the exchange to end the response.
	 */
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@BeforeAll
	static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/object", ex -> send(ex, 200, "application/json", "{\"md5\": \"abc\"}".getBytes()));
		server.createContext("/array", ex -> send(ex, 200, "application/json", "[1, \"dois\"]".getBytes()));
		// The body is encoded in ISO-8859-1, so the test passes only if getString decodes using
		// the declared charset rather than UTF-8.
		server.createContext("/text", ex -> send(ex, 200, "text/plain; charset=ISO-8859-1", "atualização".getBytes(StandardCharsets.ISO_8859_1)));
		// Returns the request's own bytes and Content-Type, so a POST must send well-formed JSON
		// to get equal JSON back.
		server.createContext("/echo", ex -> send(ex, 200, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()));
		server.createContext("/fail", ex -> {
			failures.incrementAndGet();
			send(ex, 500, "text/plain", "erro".getBytes());
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void getReadsJsonAndTextInItsCharset() throws IOException {
		assertEquals("abc", HttpController.getJSON(url + "/object").getString("md5"));
		// JSONArray.toString writes no spaces, so the server's "[1, \"dois\"]" comes back in the
		// compact form.
		assertEquals("[1,\"dois\"]", HttpController.getJSONArray(url + "/array").toString());
		assertEquals("atualização", HttpController.getString(url + "/text"));
	}

	@Test
	void postSendsJsonAndReadsTheAnswer() throws IOException {
		JSONObject object = new JSONObject().put("versao", "atualização");
		assertEquals(object.toString(), HttpController.postJSON(url + "/echo", object).toString());
		JSONArray array = new JSONArray().put("ação").put(3);
		assertEquals(array.toString(), HttpController.postJSONArray(url + "/echo", array).toString());
	}

	@Test
	void serverErrorThrowsIOException() {
		assertThrows(IOException.class, () -> HttpController.getJSON(url + "/fail"));
		assertThrows(IOException.class, () -> HttpController.getJSONArray(url + "/fail"));
		// Reset after the first two calls so the final count reflects getString alone: the test
		// expects it to hit /fail three times before throwing.
		failures.set(0);
		assertThrows(IOException.class, () -> HttpController.getString(url + "/fail"));
		assertEquals(3, failures.get());
	}

}
