// Stands in for PingFederate's SDK, which is not served here.
package com.pingidentity.sdk.locale;

import java.util.Locale;

public class LanguagePackMessages {
	public LanguagePackMessages(String name, Locale locale) {
	}
}
