/*
 * Implements an identity-provider authentication adapter. It reads a user's profile from
 * attributes chained in by an earlier step, may first send the browser a page that runs a remote
 * device-profiling script, and then packs the profile into one Base64-encoded JSON attribute.
 * configure must run before lookupAuthN, because it fills the endpoint, credential and flag fields
 * that lookupAuthN and its helpers read. When the form is needed, renderForm gets an access token
 * with getAccessToken, trades it through callScriptURI for an asi value and renders the template
 * with that value. A later lookupAuthN call that carries an asi request parameter goes down the
 * JSON-building branch.
 */
package seldaTec;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;
import com.pingidentity.sdk.locale.LanguagePackMessages;
import com.pingidentity.sdk.locale.LocaleUtil;
import com.pingidentity.sdk.template.TemplateRendererUtil;
import com.pingidentity.sdk.template.TemplateRendererUtilException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class IDDWAdapter implements IdpAuthenticationAdapterV2 {
	private static final Logger log = LogManager
			.getLogger(IDDWAdapter.class);

	/**
	 * Name of the request parameter checked by lookupAuthN, and also the key read from the
	 * script-URI reply and passed to the template.
	 */
	private static final String ASI = "asi";
	/**
	 * Sole attribute in the adapter contract; lookupAuthN stores the Base64 JSON under this key.
	 */
	private static final String IDDWJSON = "iddwJson";

	/**
	 * These labels are also the keys configure uses to read values back, so renaming one changes
	 * which stored value is read.
	 */
	private static final String FORM_TEMPLATE_NAME_FIELD = "HTML Form Template Name";

	private static final String IDDW_AT_ENDPOINT = "IDDataWeb Access Token Endpoint";
	private static final String IDDW_SCRIPT_URI_ENDPOINT = "IDDataWeb Script URI Endpoint";
	private static final String IDDW_SCRIPT_URI = "IDDataWeb Javascript URL";

	private static final String DEVICE_PROFILING = "Device Profiling";

	private static final String ID_PROOFING = "Identity Proofing";

	private static final String BA_CREDS_ID = "Basic Auth ID";
	private static final String BA_CREDS_PW = "Basic Auth Password";

	/**
	 * Built-in defaults that the constructor shows as GUI default values; configure replaces them
	 * with the saved settings.
	 */
	private String atEndpoint = "https://api.preprod.iddataweb.com/v1/token?grant_type=client_credentials";
	private String scriptURIEndpoint = "https://api.preprod.iddataweb.com/v1/scripturi";
	private String scriptURI = "https://preprod1.maxconnector.com/preprod-axn/axn/api/script?asi=";

	/**
	 * Set in configure; together with whether asi is present, these flags pick the branch in
	 * lookupAuthN.
	 */
	private boolean useIDProofing = false;
	private boolean useDeviceProfiling = false;

	/**
	 * Joined as id:password and Base64-encoded into the Basic header by getAccessToken.
	 */
	private String baCredsID = null;
	private String baCredsPW = null;

	private IdpAuthnAdapterDescriptor descriptor = null;
	private Configuration configuration = null;

	/**
	 * Builds the configuration screen and the adapter descriptor once; the text-field defaults
	 * come from the field initialisers, which Java runs before this body.
	 */
	public IDDWAdapter() {
		CheckBoxFieldDescriptor dpTemplateConfig = new CheckBoxFieldDescriptor(DEVICE_PROFILING,
				"If enabled, leverage IDDataWeb for device profiling features.");
		dpTemplateConfig.setDefaultValue(true);

		CheckBoxFieldDescriptor ipTemplateConfig = new CheckBoxFieldDescriptor(ID_PROOFING,
				"If enabled, leverage IDDataWeb for identity proofing features.");
		ipTemplateConfig.setDefaultValue(true);

		TextFieldDescriptor formTemplateConfig = new TextFieldDescriptor(FORM_TEMPLATE_NAME_FIELD,
				"HTML template (in <pf_home>/server/default/conf/template) to render javascript to profile device. Not used unless device profiling is enabled.");
		formTemplateConfig.setDefaultValue("iddw.template.html");
		formTemplateConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor atTemplateConfig = new TextFieldDescriptor(IDDW_AT_ENDPOINT,
				"IDDataWeb REST endpoint to get an access token. Not used unless device profiling is enabled.");
		atTemplateConfig.setDefaultValue(atEndpoint);
		atTemplateConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor scripturiEndpointTemplateConfig = new TextFieldDescriptor(IDDW_SCRIPT_URI_ENDPOINT,
				"IDDataWeb REST endpoint to get ASI value used for device profiling process. Not used unless device profiling is enabled.");
		scripturiEndpointTemplateConfig.setDefaultValue(scriptURIEndpoint);
		scripturiEndpointTemplateConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor scripturiTemplateConfig = new TextFieldDescriptor(IDDW_SCRIPT_URI,
				"Javascript URL used by the template to call IDDataWeb to profile device. ASI value will be appended to this URL. Not used unless device profiling is enabled.");
		scripturiTemplateConfig.setDefaultValue(scriptURI);
		scripturiTemplateConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor bacredsIDTemplateConfig = new TextFieldDescriptor(BA_CREDS_ID,
				"Basic Auth ID used for IDDataWeb call to get an access token. Only required if using the device profiling option.",
				false);

		TextFieldDescriptor bacredsPWTemplateConfig = new TextFieldDescriptor(BA_CREDS_PW,
				"Basic Auth password used for IDDataWeb call to get an access token. Only required if using the device profiling option.",
				true);

		AdapterConfigurationGuiDescriptor configurationGuiDescriptor = new AdapterConfigurationGuiDescriptor(
				"IDDataWeb IdP Adapter");

		configurationGuiDescriptor.addField(dpTemplateConfig);
		configurationGuiDescriptor.addField(ipTemplateConfig);
		configurationGuiDescriptor.addField(atTemplateConfig);
		configurationGuiDescriptor.addField(bacredsIDTemplateConfig);
		configurationGuiDescriptor.addField(bacredsPWTemplateConfig);
		configurationGuiDescriptor.addField(scripturiEndpointTemplateConfig);
		configurationGuiDescriptor.addField(scripturiTemplateConfig);
		configurationGuiDescriptor.addField(formTemplateConfig);

		// The contract lists only iddwJson, the one attribute lookupAuthN returns besides the
		// authentication instant.
		Set<String> attributeContract = new HashSet<String>();
		attributeContract.add(IDDWJSON);

		descriptor = new IdpAuthnAdapterDescriptor(this, "IDDataWeb IdP Adapter", attributeContract, true,
				configurationGuiDescriptor, false);
	}

	@Override
	public void configure(Configuration config) {
		// Kept so renderForm can read the template name from the configuration at render time
		// rather than from a cached field.
		configuration = config;

		useIDProofing = configuration.getBooleanFieldValue(ID_PROOFING);
		useDeviceProfiling = configuration.getBooleanFieldValue(DEVICE_PROFILING);
		baCredsID = configuration.getFieldValue(BA_CREDS_ID);
		baCredsPW = configuration.getFieldValue(BA_CREDS_PW);

		atEndpoint = configuration.getFieldValue(IDDW_AT_ENDPOINT);
		scriptURIEndpoint = configuration.getFieldValue(IDDW_SCRIPT_URI_ENDPOINT);
		scriptURI = configuration.getFieldValue(IDDW_SCRIPT_URI);
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();

		// The profile comes from attributes chained in by an earlier adapter; every key read below
		// except destinationIndicator is expected to be present.
		Map<String, Object> attrContract = (Map<String, Object>) inParameters
				.get("com.pingidentity.adapter.input.parameter.chained.attributes");
		AttributeValue dobAttr = (AttributeValue) attrContract.get("pfBirthDate");
		String dob = dobAttr.getValue();
		// Only lengths are logged, keeping the date value itself out of the log.
		log.info("DOB length:" + dob.length());

		// Expects year-month-day order: 1980-07-04 splits into [1980, 07, 04], so index 1 is the
		// month and index 2 the day, kept as strings with any leading zero.
		String[] dobArray = dob.split("-");
		log.info("dobArray size:" + dobArray.length);
		String dobMonth = dobArray[1];
		log.info("dobMonth length:" + dobMonth.length());
		String dobDay = dobArray[2];
		log.info("dobDay length:" + dobDay.length());
		String dobYear = dobArray[0];
		log.info("dobYear length:" + dobYear.length());

		AttributeValue stateAttr = (AttributeValue) attrContract.get("st");
		String state = stateAttr.getValue();

		AttributeValue streetAttr = (AttributeValue) attrContract.get("street");
		String street = streetAttr.getValue();
		// Splits at the first run of whitespace only: "12 Main St" gives house number 12 and route
		// "Main St".
		String[] streetArray = street.split("\\s+", 2);
		String houseNumber = streetArray[0];
		street = streetArray[1];

		AttributeValue countryAttr = (AttributeValue) attrContract.get("destinationIndicator");
		String country = null;
		// destinationIndicator is optional; without it the address country is US.
		if (countryAttr != null) {
			country = countryAttr.getValue();
		} else {
			country = "US";
		}

		AttributeValue mailAttr = (AttributeValue) attrContract.get("mail");
		String mail = mailAttr.getValue();

		AttributeValue zipAttr = (AttributeValue) attrContract.get("postalCode");
		String zip = zipAttr.getValue();

		AttributeValue firstAttr = (AttributeValue) attrContract.get("givenName");
		String first = firstAttr.getValue();

		AttributeValue lastAttr = (AttributeValue) attrContract.get("sn");
		String last = lastAttr.getValue();

		AttributeValue phoneAttr = (AttributeValue) attrContract.get("mobile");
		String phone = phoneAttr.getValue();

		AttributeValue cityAttr = (AttributeValue) attrContract.get("l");
		String city = cityAttr.getValue();

		// With no asi yet and identity proofing off, the profiling form is rendered whatever the
		// device-profiling flag says.
		if (!StringUtils.isNotBlank(req.getParameter(ASI)) && !useIDProofing) {
			renderForm(req, resp, inParameters);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
		} else {

			// Reached when asi is present or proofing is on. With proofing and profiling both on
			// and no asi yet, the form is rendered; with proofing on and profiling off, the JSON
			// is built with no asi at all.
			if (!StringUtils.isNotBlank(req.getParameter(ASI)) && useIDProofing && useDeviceProfiling) {
				renderForm(req, resp, inParameters);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
			} else {
				Map<String, Object> attributeMap = new HashMap<String, Object>();

				JSONObject obj = new JSONObject();
				obj.put("credential", mail);
				// With profiling on, this branch is reached only once asi is present, so the value
				// stored here is the non-blank request parameter.
				if (useDeviceProfiling) obj.put("asi", req.getParameter(ASI));
				JSONArray userAttrs = new JSONArray();

				JSONObject nameObj = new JSONObject();
				JSONObject fnObj = new JSONObject();
				nameObj.put("attributeType", "FullName");
				fnObj.put("fname", first);
				fnObj.put("lname", last);
				fnObj.put("mname", "");
				nameObj.put("values", fnObj);

				JSONObject emailObj = new JSONObject();
				JSONObject mailObj = new JSONObject();
				emailObj.put("attributeType", "Email");
				mailObj.put("email", mail);
				emailObj.put("values", mailObj);

				JSONObject iaatObj = new JSONObject();
				JSONObject iaObj = new JSONObject();
				iaatObj.put("attributeType", "InternationalAddress");
				iaObj.put("country", country);
				iaObj.put("locality", city);
				iaObj.put("route", street);
				iaObj.put("administrative_area_level_1", state);
				iaObj.put("street_number", houseNumber);
				iaObj.put("postal_code", zip);
				iaatObj.put("values", iaObj);

				JSONObject dobatObj = new JSONObject();
				JSONObject dobObj = new JSONObject();

				dobatObj.put("attributeType", "DOB");
				dobObj.put("month", dobMonth);
				dobObj.put("day", dobDay);
				dobObj.put("year", dobYear);
				dobatObj.put("values", dobObj);

				JSONObject phoneatObj = new JSONObject();
				JSONObject phoneObj = new JSONObject();
				phoneatObj.put("attributeType", "InternationalTelephone");
				// The dial code is always 1, whatever country was chosen above.
				phoneObj.put("dialCode", "1");
				phoneObj.put("telephone", phone);
				phoneatObj.put("values", phoneObj);

				userAttrs.add(nameObj);
				userAttrs.add(emailObj);
				userAttrs.add(iaatObj);
				userAttrs.add(dobatObj);
				userAttrs.add(phoneatObj);

				obj.put("userAttributes", userAttrs);
				log.info("IDDW JSON built");

				// Authentication instant in epoch milliseconds, under the SDK's key.
				attributeMap.put("org.sourceid.saml20.adapter.idp.authn.authnInst", System.currentTimeMillis());
				// The JSON text is encoded as UTF-8 and then Base64, so the whole profile travels
				// as one string attribute value.
				attributeMap.put(IDDWJSON, Base64.encodeBase64String(obj.toString().getBytes(StandardCharsets.UTF_8)));

				authnAdapterResponse.setAttributeMap(attributeMap);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
			}
		}
		return authnAdapterResponse;
	}

	/**
	 * Makes two back-channel calls in order: first the token call, because the script-URI call
	 * sends that token as a Bearer header. It then renders the configured template into the
	 * response.
	 */
	private void renderForm(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
			throws AuthnAdapterException {

		String access_token = getAccessToken();
		log.info("Got Access Token:" + (access_token != null));
		String asi = callScriptURI(access_token);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("asi", asi);
		// The asi is appended to the configured script URL; a URL ending in asi= with the value
		// abc gives ...asi=abc.
		params.put("script_uri", scriptURI + asi);
		// Passed so the template can submit to the resume path, where the next lookupAuthN call
		// looks for asi.
		params.put("resumePath", inParameters.get("com.pingidentity.adapter.input.parameter.resume.path"));
		params.put("submit", "pf.submit");
		Locale userLocale = LocaleUtil.getUserLocale(req);
		// Template messages come from the attribute-form-template language pack in the user's
		// locale.
		LanguagePackMessages lpm = new LanguagePackMessages("attribute-form-template", userLocale);
		params.put("pluginTemplateMessages", lpm);
		try {
			TemplateRendererUtil.render(req, resp, configuration.getFieldValue(FORM_TEMPLATE_NAME_FIELD), params);
		} catch (TemplateRendererUtilException e) {
			// A template failure surfaces as the adapter's checked exception.
			throw new AuthnAdapterException(e);
		}
	}

	/**
	 * Logout has nothing to clean up here, so it reports success.
	 */
	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException {
		return true;
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	@Override
	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
		// Only the map-based V2 lookupAuthN is supported; this older signature throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Posts to the token endpoint with Basic credentials and returns the access_token field of the
	 * JSON reply. It returns null when the request fails, the body does not parse or the field is
	 * missing; errors are printed, not thrown.
	 */
	private String getAccessToken() {

		String response = null;
		String access_token = null;

		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL(atEndpoint).openConnection();

			httpcon.setDoOutput(true);
			httpcon.setRequestMethod("POST");

			String credentials = baCredsID + ":" + baCredsPW;
			httpcon.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));

			httpcon.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));

			StringBuffer sb = new StringBuffer();
			String str;

			// Lines are joined back with newlines, which the JSON parser treats as whitespace.
			while ((str = br.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}
			br.close();
			response = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The response carries the access token, so only its presence is logged
		log.info("json Response :: " + (response != null));
		JSONParser parser = new JSONParser();
		JSONObject jsonResp;
		try {
			// A null response becomes an empty object, so the lookup below gives null instead of
			// parsing.
			jsonResp = response == null ? new JSONObject() : (JSONObject) parser.parse(response);
			if (jsonResp.get("access_token") != null) {
				access_token = jsonResp.get("access_token").toString();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return access_token;
	}

	/**
	 * Sends the token as a Bearer header to the script-URI endpoint and returns the asi field of
	 * the JSON reply, handling failures the same null-returning way as getAccessToken.
	 */
	private String callScriptURI(String access_token) {

		String response = null;
		String asi = null;

		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL(scriptURIEndpoint).openConnection();

			httpcon.setDoOutput(true);

			httpcon.setRequestProperty("Authorization", "Bearer " + access_token);

			httpcon.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));

			StringBuffer sb = new StringBuffer();
			String str;

			while ((str = br.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}
			br.close();
			response = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("json Response :: " + response);
		JSONParser parser = new JSONParser();
		JSONObject jsonResp;
		try {
			// Same empty-object fallback: asi stays null if the call or the parse failed, and
			// renderForm then passes that null on to the template.
			jsonResp = response == null ? new JSONObject() : (JSONObject) parser.parse(response);
			if (jsonResp.get(ASI) != null) {
				asi = jsonResp.get(ASI).toString();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return asi;
	}
}
