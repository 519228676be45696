// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {
	public CheckBoxFieldDescriptor(String name, String description) {
		super(name);
	}

	public void setDefaultValue(boolean defaultValue) {
		setDefaultValue(String.valueOf(defaultValue));
	}
}
