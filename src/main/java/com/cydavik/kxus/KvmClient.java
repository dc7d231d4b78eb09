/*
 * Declares a D-Bus interface, through dbus-java, for remote control of a client window and its
 * connection. Callers point it at a target with switchToTarget or switchToMultiMonitorTarget. They
 * then move, resize, toggle window states and query connection details through the same proxy.
 * Most setters here pair with a getter or an is-query of the same name.
 */
package com.cydavik.kxus;

import java.util.List;

import org.freedesktop.dbus.DBusInterface;

public interface KvmClient extends DBusInterface
{       
    public void switchToTarget(String host,
                               int tcpPort,
                               boolean useSSL,
                               String otp,
                               String securityProperties,
                               String port_instance_id,
                               String status,
                               String extra_kvm_client_args,
                               String console_type,
                               String backgroundColor,
                               boolean scaleVideo);
    
    /**
     * Shares its first seven parameters with switchToTarget and replaces the remaining
     * single-target ones with seven per-monitor lists.
     */
    public void switchToMultiMonitorTarget(String host,
                                           int tcpPort,
                                           boolean useSSL,
                                           String otp,
                                           String securityProperties,
                                           String port_instance_id,
                                           String status,
                                           List<String> monitor_names,
                                           List<String> monitor_ids,
                                           List<String> monitor_means,
                                           List<Boolean> monitor_enabled,
                                           List<Integer> monitor_rows,
                                           List<Integer> monitor_cols,
                                           List<Integer> monitor_sizes);
    
    public void close();

    public void focus();
       
    public void setLocation(int x, int y, int what);
    
    /**
     * Replies with a Boolean followed by two Integers, the same shape as the x and y that
     * setLocation takes.
     */
    public Triplet<Boolean, Integer, Integer> getLocation(int what);
    
    public void setSize(int width, int height, int what);
    
    public Triplet<Boolean, Integer, Integer> getSize(int what);
    
    public void setBounds(int x, int y, int width, int height, int what);
    
    /**
     * Replies with a Boolean then four Integers, matching the four ints that setBounds takes
     * before what.
     */
    public Quintuple<Boolean, Integer, Integer, Integer, Integer> getBounds(int what);
    
    public void setRelativeLocation(int x, int y);
    
    public void setFullScreen(boolean bfullScreen);

    public boolean isFullScreen();
    
    public void setMaximized(boolean maximized);
    
    public boolean isMaximized();
    
    public void setMinimized(boolean minimized);
    
    public boolean isMinimized();

    public void setScaleVideo(int substate, boolean bscaleVideo);

    public boolean isScaleVideo(int substate);

    public void setShowWindowDecorations(boolean bshowWindowDecorations);

    public boolean isShowWindowDecorations();

    public void setSingleMouseMode(boolean bsingleMouseMode);

    public boolean isSingleMouseMode();

    public void adjustWindowSize();

    public int getNumberOfMonitorsForTarget();
    
    public String getHost();
    
    public int getTcpPort();
    
    public boolean isSsl();
    
    public String getPortInstanceId();
    
    public String getPortDatabaseId();
    
    public String getPortName();
    
    /**
     * Its first three slots have the same types as getHost, getTcpPort and isSsl.
     */
    public Sextuple<String, Integer, Boolean, String, String, String> getConnectionInfo();
    
    public Triplet<Boolean, Boolean, Boolean> getConnectionState();
}
