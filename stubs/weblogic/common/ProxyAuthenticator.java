// Stands in for the application server's weblogic.common.ProxyAuthenticator, the interface by
// which it asks for the login of a proxy that demands one; WFProxyAuthenticator implements it.
package weblogic.common;

public interface ProxyAuthenticator
{
	void init(String proxyHost, int proxyPort, String authType, String loginPrompt);

	/** The login and the password, in that order. */
	String[] getLoginAndPassword();
}
