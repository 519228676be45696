// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor {
	private final AdapterConfigurationGuiDescriptor guiDescriptor;

	/**
	 * Keeps only guiDescriptor; PingFederate's class also keeps the attribute contract.
	 */
	public IdpAuthnAdapterDescriptor(Object adapter, String type, Set<String> attributeContract,
			boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor guiDescriptor, boolean reserved) {
		this.guiDescriptor = guiDescriptor;
	}

	public AdapterConfigurationGuiDescriptor getGuiDescriptor() {
		return guiDescriptor;
	}
}
