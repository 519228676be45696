/*
 * Drives the adapter end to end by starting an IDDataWebStandIn HTTP server and an ExampleHost
 * Jetty server wired to it, then calling /signin and /logout the way a browser would. start
 * rewrites the settings to reach the token server's random port and sets the two feature flags;
 * stop shuts both servers down after each test. With device profiling on, the first /signin
 * answers with an HTML form holding an asi value, and posting that value back gives an answer with
 * an iddwJson parameter. That parameter is Base64 JSON, which iddwJson decodes and values searches
 * by attributeType.
 */
package seldaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import example.ExampleHost;
import iddataweb.IDDataWebStandIn;

public class IDDWAdapterTest {
	private static final String PERSON = "givenName=Ada&sn=Lovelace&mail=ada%40example.com&street=12+North+Main+Street"
			+ "&l=Springfield&st=IL&postalCode=62701&mobile=5551234567&pfBirthDate=1980-04-23";
	/**
	 * Captures the 36-character UUID in the hidden asi input; an empty value, as in the
	 * refused-token test, does not match.
	 */
	private static final Pattern ASI_FIELD = Pattern.compile("name=\"asi\" value=\"([0-9a-f-]{36})\"");

	/**
	 * The cookie manager keeps the Jetty session cookie, so a later /signin reuses the chained
	 * attributes stored on the first one.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private HttpServer iddataweb;
	private Server host;
	/**
	 * Password the token endpoint accepts; deviceProfilingWhenTheTokenIsRefused changes it before
	 * start so the adapter's client credentials are refused.
	 */
	private String secret = "demo-secret";

	private String start(boolean deviceProfiling, boolean idProofing) throws Exception {
		// Port 0 lets the system pick a free port, which the next lines read back.
		iddataweb = IDDataWebStandIn.start(0, "demo-client", secret);
		Properties settings = new Properties();
		try (FileReader example = new FileReader("stubs/example.properties", StandardCharsets.UTF_8)) {
			settings.load(example);
		}
		settings.replaceAll((name, value) -> value.toString().replace(":8081/", ":" + iddataweb.getAddress().getPort() + "/"));
		settings.setProperty("Device Profiling", String.valueOf(deviceProfiling));
		settings.setProperty("Identity Proofing", String.valueOf(idProofing));
		host = ExampleHost.start(settings, 0);
		return "http://localhost:" + ((ServerConnector) host.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Runs after every test, so each test must call start first or host is still null.
	 */
	@After
	public void stop() throws Exception {
		host.stop();
		iddataweb.stop(0);
	}

	private String send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private String get(String url) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)));
	}

	private String post(String url, String form) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)));
	}

	private static Object json(String text) throws Exception {
		// Lets expected JSON be written with single quotes; every apostrophe becomes a double
		// quote, so expected values cannot contain one. JSONObject is a map, so key order does not
		// affect equality.
		return new JSONParser().parse(text.replace('\'', '"'));
	}

	private static JSONObject iddwJson(String answer) throws Exception {
		// The match stops at the first character outside the Base64 alphabet, such as an ampersand
		// or the end of the text.
		Matcher encoded = Pattern.compile("iddwJson=([A-Za-z0-9+/=]+)").matcher(answer);
		assertTrue(answer, encoded.find());
		return (JSONObject) new JSONParser().parse(new String(Base64.decodeBase64(encoded.group(1)), StandardCharsets.UTF_8));
	}

	/**
	 * Returns the values object of the first userAttributes entry with the given attributeType, or
	 * fails the test if there is none.
	 */
	private static JSONObject values(JSONObject json, String attributeType) {
		for (Object attribute : (JSONArray) json.get("userAttributes")) {
			if (attributeType.equals(((JSONObject) attribute).get("attributeType"))) {
				return (JSONObject) ((JSONObject) attribute).get("values");
			}
		}
		throw new AssertionError("no " + attributeType + " in " + json);
	}

	@Test
	public void deviceProfilingThenIdentityProofing() throws Exception {
		String base = start(true, true);
		String form = get(base + "/signin?" + PERSON);
		Matcher asi = ASI_FIELD.matcher(form);
		assertTrue(form, asi.find());
		// The form must load the script for this very asi.
		assertTrue(form, form.contains("/script?asi=" + asi.group(1) + "\""));
		// Posting an empty asi is expected to give a form with an asi again rather than a result.
		assertTrue(ASI_FIELD.matcher(post(base + "/signin", "asi=")).find());

		JSONObject json = iddwJson(post(base + "/signin", "asi=" + asi.group(1)));
		assertEquals("ada@example.com", json.get("credential"));
		assertEquals(asi.group(1), json.get("asi"));
		// mname is expected empty because PERSON carries no middle name.
		assertEquals(json("{'fname':'Ada','lname':'Lovelace','mname':''}"), values(json, "FullName"));
		assertEquals(json("{'country':'US','street_number':'12','route':'North Main Street','locality':'Springfield',"
				+ "'administrative_area_level_1':'IL','postal_code':'62701'}"), values(json, "InternationalAddress"));
		// Without destinationIndicator the country is expected to be US, with dial code 1 for the
		// ten-digit mobile.
		assertEquals(json("{'dialCode':'1','telephone':'5551234567'}"), values(json, "InternationalTelephone"));
		// pfBirthDate 1980-04-23 is expected split with the month's leading zero kept.
		assertEquals(json("{'month':'04','day':'23','year':'1980'}"), values(json, "DOB"));
		assertEquals(json("{'email':'ada@example.com'}"), values(json, "Email"));

		// ExampleHost prints the boolean that logoutAuthN returns.
		assertEquals("true", get(base + "/logout"));
	}

	@Test
	public void identityProofingWithoutDeviceProfiling() throws Exception {
		String base = start(false, true);
		// The street becomes "12 Elm", so route is expected to be "Elm", and
		// destinationIndicator=CA is expected as the country.
		String person = PERSON.replace("North+Main+Street", "Elm") + "&destinationIndicator=CA";
		// With device profiling off, the first GET already gives the result, with no asi in it.
		JSONObject json = iddwJson(get(base + "/signin?" + person));
		assertFalse(json.containsKey("asi"));
		assertEquals("CA", values(json, "InternationalAddress").get("country"));
		assertEquals("Elm", values(json, "InternationalAddress").get("route"));
	}

	@Test
	public void deviceProfilingWithoutIdentityProofing() throws Exception {
		String base = start(true, false);
		Matcher asi = ASI_FIELD.matcher(get(base + "/signin?" + PERSON));
		assertTrue(asi.find());
		// With identity proofing off, posting the asi still gives an iddwJson that carries it.
		assertEquals(asi.group(1), iddwJson(post(base + "/signin", "asi=" + asi.group(1))).get("asi"));
	}

	@Test
	public void deviceProfilingWhenTheTokenIsRefused() throws Exception {
		secret = "another-secret";
		String base = start(true, true);
		String form = get(base + "/signin?" + PERSON);
		// When the token is refused, the form is still rendered, but its asi value is empty.
		assertTrue(form, form.contains("name=\"asi\" value=\"\""));
	}
}
