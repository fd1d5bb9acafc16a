// Stand-in for the game's server, which issues developer payloads and checks purchase receipts: not rebuilt here.
// A small HTTP server on 127.0.0.1 at a free port with two paths, /payload and /receipt, that keeps the forms it received.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class GameServer
{
	public final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Set<String> issuedPayloads = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;

	public GameServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/payload", this::issuePayload);
		server.createContext("/receipt", this::checkReceipt);
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	// Answers the payload form (uid, plf, productId, gameData) with a new developer payload
	private void issuePayload(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = readForm(exchange);
		String payload = form.get("uid") + "-" + form.get("productId") + "-" + UUID.randomUUID();
		issuedPayloads.add(payload);
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("developerPayload", payload);
		answer(exchange, answer);
	}

	// Answers the receipt form (uid, developerPayload, storeResult, storeToken, gameData): OK for an issued payload and a purchased item
	private void checkReceipt(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = readForm(exchange);
		String payload = form.get("developerPayload");
		boolean valid = issuedPayloads.contains(payload) && "0".equals(form.get("storeResult"));
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("storeCheckResult", valid ? "OK" : "NG");
		answer.put("developerPayload", payload);
		answer(exchange, answer);
	}

	private Map<String, String> readForm(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
		{
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		forms.add(form);
		return form;
	}

	private void answer(HttpExchange exchange, Map<String, String> answer) throws IOException
	{
		byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
