// Stands in for PingFederate, which is not rebuilt here: it loads the adapter named in PF-INF, configures it from
// a settings file over its fields' defaults, and serves a sign-in path and a logout path that call it.
package example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

import com.pingidentity.sdk.AuthnAdapterResponse;
import com.pingidentity.sdk.IdpAuthenticationAdapterV2;

public class ExampleHost {
	private static final String[] CHAINED_ATTRIBUTES = { "givenName", "sn", "mail", "street", "l", "st", "postalCode",
			"mobile", "pfBirthDate", "destinationIndicator" };

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		start(settings, Integer.parseInt(args[1])).join();
	}

	public static Server start(Properties settings, int port) throws Exception {
		String adapterClass;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ExampleHost.class.getResourceAsStream("/PF-INF/idp-authn-adapters"), StandardCharsets.UTF_8))) {
			adapterClass = reader.readLine().trim();
		}
		IdpAuthenticationAdapterV2 adapter = (IdpAuthenticationAdapterV2) Class.forName(adapterClass)
				.getDeclaredConstructor().newInstance();
		Map<String, String> fieldValues = new HashMap<String, String>();
		for (FieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields()) {
			String value = settings.getProperty(field.getName(), field.getDefaultValue());
			for (FieldValidator validator : field.getValidators()) {
				validator.validate(field.getName(), value);
			}
			fieldValues.put(field.getName(), value);
		}
		adapter.configure(new Configuration(fieldValues));

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				HttpSession session = req.getSession();
				// Chained attributes come from the query of the first request in each session,
				// whereas PingFederate takes them from earlier adapters in the authentication
				// policy.
				if (session.getAttribute("chained") == null) {
					Map<String, Object> chained = new HashMap<String, Object>();
					for (String name : CHAINED_ATTRIBUTES) {
						if (req.getParameter(name) != null) {
							chained.put(name, new AttributeValue(req.getParameter(name)));
						}
					}
					session.setAttribute("chained", chained);
				}
				Map<String, Object> inParameters = new HashMap<String, Object>();
				inParameters.put("com.pingidentity.adapter.input.parameter.chained.attributes", session.getAttribute("chained"));
				inParameters.put("com.pingidentity.adapter.input.parameter.resume.path", req.getRequestURI());
				try {
					AuthnAdapterResponse response = adapter.lookupAuthN(req, resp, inParameters);
					// On SUCCESS the attribute map is printed as plain text, whereas PingFederate
					// would resume the sign-on flow.
					if (response.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
						resp.setContentType("text/plain;charset=UTF-8");
						resp.getWriter().print(response.getAttributeMap());
					}
				} catch (AuthnAdapterException e) {
					throw new ServletException(e);
				}
			}
		}), "/signin");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				try {
					// An empty identifier map is passed, whereas PingFederate passes the
					// identifiers it kept from sign-in.
					resp.getWriter().print(adapter.logoutAuthN(new HashMap<String, Object>(), req, resp, req.getRequestURI()));
				} catch (AuthnAdapterException e) {
					throw new ServletException(e);
				}
				req.getSession().invalidate();
			}
		}), "/logout");

		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		return server;
	}
}
