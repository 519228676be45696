// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter.gui.validation;

public interface FieldValidator {
	void validate(String fieldName, String value);
}
