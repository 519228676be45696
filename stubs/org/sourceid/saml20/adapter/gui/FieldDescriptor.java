// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter.gui;

import java.util.ArrayList;
import java.util.List;

import org.sourceid.saml20.adapter.gui.validation.FieldValidator;

public abstract class FieldDescriptor {
	private final String name;
	private String defaultValue;
	private final List<FieldValidator> validators = new ArrayList<FieldValidator>();

	protected FieldDescriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void addValidator(FieldValidator validator) {
		validators.add(validator);
	}

	public List<FieldValidator> getValidators() {
		return validators;
	}
}
