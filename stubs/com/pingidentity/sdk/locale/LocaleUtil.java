// Stands in for PingFederate's SDK, which is not served here.
package com.pingidentity.sdk.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleUtil {
	public static Locale getUserLocale(HttpServletRequest req) {
		return req.getLocale();
	}
}
