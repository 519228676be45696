// Stands in for PingFederate's SDK, which is not served here.
package com.pingidentity.sdk.template;

public class TemplateRendererUtilException extends Exception {
	public TemplateRendererUtilException(Throwable cause) {
		super(cause);
	}
}
