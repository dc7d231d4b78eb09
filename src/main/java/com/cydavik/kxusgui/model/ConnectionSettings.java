/*
 * Holds the mutable settings for one connection to a target port: host, port and SSL flag,
 * credentials, session and port identifiers, port type and access flags. Instances are copied
 * field by field through copyFrom, which both the copy constructor and MonitorConnectionSettings
 * rely on, so a field added here must be added to copyFrom as well.
 */
package com.cydavik.kxusgui.model;

public class ConnectionSettings {
	private String host;
	private int port;
	private boolean ssl;
	private String username;
	private String password;
	private String ericKey;
	private String rdmSessionId;
	private String targetPortId;
	private String targetPortDatabaseId;
	private String portName;
	// True when this setting represents a VM port.
	private boolean vmPortType;
	private String osgTicket;
	private String gatewayMac;
	private boolean sharedAccess;

	/**
	 * Defaults to port 443 with SSL on and a VM port type; osgTicket, gatewayMac and sharedAccess
	 * are not assigned here and keep the Java defaults null, null and false.
	 */
	public ConnectionSettings() {
		this.host = null;
		this.port = 443;
		this.ssl = true;
		this.username = null;
		this.password = null;
		this.ericKey = null;
		this.rdmSessionId = null;
		this.targetPortId = null;
		this.targetPortDatabaseId = null;
		this.portName = null;
		this.vmPortType = true;
	}

	/**
	 * None of the default constructor's assignments run here; every field comes from copyFrom, so
	 * a null argument throws NullPointerException.
	 */
	public ConnectionSettings(ConnectionSettings other) {
		copyFrom(other);
	}

	/**
	 * Copies all fourteen fields by reference; strings are immutable, so the copy shares no
	 * changeable state with other, which must not be null.
	 */
	public final void copyFrom(final ConnectionSettings other) {
		this.host = other.host;
		this.port = other.port;
		this.ssl = other.ssl;
		this.username = other.username;
		this.password = other.password;
		this.ericKey = other.ericKey;
		this.rdmSessionId = other.rdmSessionId;
		this.targetPortId = other.targetPortId;
		this.targetPortDatabaseId = other.targetPortDatabaseId;
		this.portName = other.portName;
		this.vmPortType = other.vmPortType;
		this.osgTicket = other.osgTicket;
		this.gatewayMac = other.gatewayMac;
		this.sharedAccess = other.sharedAccess;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		// The password is always written as the fixed text xxx whatever its value, so the real
		// password never appears in this output; osgTicket, gatewayMac and sharedAccess are not
		// printed.
		sb.append("host: ").append(host)
			.append(", port: ").append(port)
			.append(", ssl: ").append(ssl).append(",\n")
			.append("username: ").append(username)
			.append(", password: ").append("xxx").append(",\n")
			.append("ericKey: ").append(ericKey)
			.append(", rdmSessionId: ").append(rdmSessionId).append(",\n")
			.append("targetPortId: ").append(targetPortId)
			.append(", targetPortDatabaseId: ").append(targetPortDatabaseId).append(",\n")
			.append("portName: ").append(portName)
			.append(", isVmPortType: ").append(vmPortType);

		return sb.toString();
	}

	public final String getHost() {
		return host;
	}
	public final void setHost(final String host) {
		this.host = host;
	}
	public final int getPort() {
		return port;
	}
	public final void setPort(final int port) {
		this.port = port;
	}
	public final boolean isSsl() {
		return ssl;
	}
	public final void setSsl(final boolean ssl) {
		this.ssl = ssl;
	}
	public final String getUsername() {
		return username;
	}
	public final void setUsername(final String username) {
		this.username = username;
	}
	public final String getPassword() {
		return password;
	}
	public final void setPassword(final String password) {
		this.password = password;
	}
	public final String getEricKey() {
		return ericKey;
	}
	public final void setEricKey(final String ericKey) {
		this.ericKey = ericKey;
	}
	public final String getRdmSessionId() {
		return rdmSessionId;
	}
	public final void setRdmSessionId(final String rdmSessionId) {
		this.rdmSessionId = rdmSessionId;
	}
	public final String getTargetPortId() {
		return targetPortId;
	}
	public final void setTargetPortId(final String targetPortId) {
		this.targetPortId = targetPortId;
	}
	/**
	 * For example, with targetPortId "7" and no database id set, this returns "7"; once a database
	 * id that StreamReader.isEmpty does not treat as empty is set, that id is returned instead.
	 */
	public final String getTargetPortDatabaseId() {
		if (com.cydavik.kxusgui.codec.StreamReader.isEmpty(targetPortDatabaseId)) {
			// fall back to the target port id when no database id is set
			return targetPortId;
		}
		return targetPortDatabaseId;
	}
	public final void setTargetPortDatabaseId(final String targetPortDatabaseId) {
		this.targetPortDatabaseId = targetPortDatabaseId;
	}
	public final String getPortName() {
		return portName;
	}
	public final void setPortName(final String portName) {
		this.portName = portName;
	}
	public final boolean isVmPortType() {
		return vmPortType;
	}
	public final void setVmPortType(final boolean vmPortType) {
		this.vmPortType = vmPortType;
	}
	public final void setOsgTicket(final String osgTicket) {
		this.osgTicket = osgTicket;
	}
	public final void setGatewayMac(final String gatewayMac) {
		this.gatewayMac = gatewayMac;
	}
	public final boolean isSharedAccess() {
		return sharedAccess;
	}
	public final void setSharedAccess(final boolean sharedAccess) {
		this.sharedAccess = sharedAccess;
	}
}
