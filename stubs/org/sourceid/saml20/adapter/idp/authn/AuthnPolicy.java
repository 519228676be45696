// Stands in for PingFederate's SDK, which is not served here.
package org.sourceid.saml20.adapter.idp.authn;

public class AuthnPolicy {
}
