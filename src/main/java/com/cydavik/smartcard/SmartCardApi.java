/*
 * Declares the smart-card service: listing local readers, opening connect or connectSwapped
 * connections to a host for a reader and slot, and supplying the TLS socket factory.
 */
package com.cydavik.smartcard;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public interface SmartCardApi {
	public List<String> listReaders();
	public SmartCardConnection connect(String host, String reader,
			int port, boolean secure, int timeout, int slot, String key, String options);

	public SmartCardConnection connectSwapped(String host, String reader,
			int port, boolean secure, int timeout, int slot, String key,
			String options);

	public void setSocketFactory(SSLSocketFactory socketFactory);
}
