// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {
	public TextFieldDescriptor(String name, String description) {
		super(name);
	}

	public TextFieldDescriptor(String name, String description, boolean encrypted) {
		super(name);
	}
}
