// Stands in for PingFederate's SDK, which is not served here.
package com.pingidentity.sdk;

import java.util.Map;

public class AuthnAdapterResponse {
	public enum AUTHN_STATUS {
		IN_PROGRESS, SUCCESS
	}

	private AUTHN_STATUS authnStatus;
	private Map<String, Object> attributeMap;

	public AUTHN_STATUS getAuthnStatus() {
		return authnStatus;
	}

	public void setAuthnStatus(AUTHN_STATUS authnStatus) {
		this.authnStatus = authnStatus;
	}

	public Map<String, Object> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, Object> attributeMap) {
		this.attributeMap = attributeMap;
	}
}
