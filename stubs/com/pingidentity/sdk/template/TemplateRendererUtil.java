// Stands in for PingFederate's SDK, which is not served here.
// Renders the Velocity templates of conf/template, as PingFederate does from <pf_home>/server/default/conf/template.
package com.pingidentity.sdk.template;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;

public class TemplateRendererUtil {
	private static final VelocityEngine engine = new VelocityEngine();

	static {
		engine.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH, "conf/template");
		engine.init();
	}

	public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
			Map<String, Object> params) throws TemplateRendererUtilException {
		try {
			resp.setContentType("text/html;charset=UTF-8");
			engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(params), resp.getWriter());
		} catch (IOException | VelocityException e) {
			throw new TemplateRendererUtilException(e);
		}
	}
}
