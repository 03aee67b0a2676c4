package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The licence manager: the licence key installed in a Tomcat is the text of lib/nama.licence, and only the vendor's
 * licence server says whether a key is valid.
 */
public class UpgLcMngr {
	private static final String LICENCE_FILE = "lib/nama.licence";

	private final String key;
	private String invalidReason;

	public UpgLcMngr(String tomcatFolder) {
		String installed = null;
		try {
			File file = new File(tomcatFolder, LICENCE_FILE);
			if (file.exists()) {
				installed = Files.readString(file.toPath()).trim();
			}
		} catch (IOException e) {
			UIUtils.error(e);
		}
		key = installed;
	}

	public boolean noLicence() {
		return CryptoUtils.isEmptyOrNull(key);
	}

	public boolean invalid() {
		if (noLicence()) {
			invalidReason = "There is no licence installed";
			return true;
		}
		String answer = checkKey(key);
		invalidReason = answer;
		return !"valid".equalsIgnoreCase(answer);
	}

	public String invalidReason() {
		return invalidReason;
	}

	public String getServerToken() {
		return key == null ? "" : key;
	}

	public static String fetchNlmServer() {
		if ("true".equalsIgnoreCase(System.getProperty("use-alrito-com-not-crm"))) {
			return "https://vendor-updates.example";
		}
		return "https://nlm.vendor.example";
	}

	public static String checkKey(String key) {
		return ask("checkkey.php?key=" + encode(key));
	}

	/** The customer's sub servers, comma separated, or "" when the licence server can't tell. */
	public static String fetchSubServers(String customer) {
		String answer = ask("subservers.php?customer=" + encode(customer));
		return answer.contains(" ") ? "" : answer;
	}

	/** The id of the key request, or the reason it could not be made (which holds spaces). */
	public static String requestKey(String customer, String subServer, String requester) {
		return ask("requestkey.php?customer=" + encode(customer) + "&subserver=" + encode(subServer) + "&requester=" + encode(requester));
	}

	/** The key once the request is approved, "" while it waits, or the reason it failed (which holds spaces). */
	public static String tryFetchKey(String keyId) {
		return ask("fetchkey.php?keyid=" + encode(keyId));
	}

	public static void installKey(String tomcatFolder, String key) throws IOException {
		Files.writeString(new File(tomcatFolder, LICENCE_FILE).toPath(), key);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	/** The licence server's answer, or why there is none, as text with spaces. */
	private static String ask(String request) {
		String url = fetchNlmServer() + "/nlm/" + request;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "The licence server refused the request with status " + connection.getResponseCode();
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			return "Could not reach the licence server " + fetchNlmServer() + ": " + e;
		}
	}
}
