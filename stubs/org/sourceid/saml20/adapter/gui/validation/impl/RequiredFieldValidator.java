// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public class RequiredFieldValidator implements FieldValidator {
	@Override
	public void validate(String fieldName, String value) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException("The field '" + fieldName + "' is required.");
		}
	}
}
