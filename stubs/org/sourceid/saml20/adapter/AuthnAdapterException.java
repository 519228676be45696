// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
	public AuthnAdapterException(Throwable cause) {
		super(cause);
	}
}
