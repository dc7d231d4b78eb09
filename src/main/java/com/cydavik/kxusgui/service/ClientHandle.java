/*
 * Combines the RemoteClient.Callback events with disconnect from Disposable in one type.
 */
package com.cydavik.kxusgui.service;

import nn.pp.rccore.RemoteClient;

public interface ClientHandle extends Disposable, RemoteClient.Callback {

}
