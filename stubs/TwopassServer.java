/*
 * Stand-in for the second-factor sign-in server that twopass_main calls at R.string.twoserver.
 * It is not that service: a small server on this machine that knows the users named in its
 * arguments and answers the three POSTs with JSON computed from each request.
 *
 *   java stubs/TwopassServer.java alice bob:123456
 *
 * "alice" approves in the authenticator app; "bob:123456" must give the MOTP number 123456.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwopassServer {
	// The port of R.string.twoserver
	static final int PORT = 18461;
	// user id -> MOTP number; "" for a user who approves in the authenticator app
	static final Map<String, String> users = new HashMap<>();
	// issued ACCESS_TOKEN -> user id
	static final Map<String, String> tokens = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			String[] user = arg.split(":", 2);
			users.put(user[0], user.length > 1 ? user[1] : "");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/svcif/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			String answer = path.equals("/svcif/easyauth/req") ? req(field(body, "USER_ID"))
					: path.equals("/svcif/easyauth/check") ? check(field(body, "ACCESS_TOKEN"))
					: path.equals("/svcif/motp/check") ? motp(field(body, "ACCESS_TOKEN"), field(body, "USERPW"))
					: null;
			System.out.println(path + " " + body + " -> " + answer);
			byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.out.println("listening on http://localhost:" + PORT + "/ for " + users.keySet());
	}

	static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String fail(String code, String message) {
		return "{\"RESULT\":\"false\",\"RESULT_CODE\":\"" + code + "\",\"MESSAGE\":\"" + message + "\"}";
	}

	static String req(String user) {
		if (!users.containsKey(user)) {
			return fail("001", "등록되지 않은 사용자입니다");
		}
		String token = new BigInteger(128, random).toString(16);
		tokens.put(token, user);
		return "{\"RESULT\":\"true\",\"ACCESS_TOKEN\":\"" + token + "\"}";
	}

	static String check(String token) {
		String user = token == null ? null : tokens.get(token);
		if (user == null) {
			return fail("002", "발급되지 않은 토큰입니다");
		}
		return users.get(user).isEmpty() ? "{\"RESULT\":\"true\"}" : fail("007", "MOTP 인증이 필요합니다");
	}

	static String motp(String token, String number) {
		String user = token == null ? null : tokens.get(token);
		if (user != null && !users.get(user).isEmpty() && users.get(user).equals(number)) {
			return "{\"RESULT\":\"true\"}";
		}
		return fail("003", "MOTP번호가 맞지 않습니다");
	}
}
