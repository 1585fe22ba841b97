/*
 * Callbacks Server invokes for its lifecycle; all but serverCreated run on its receiver thread.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.IDebugMessage;

interface ServerListener {

    void serverCreated();

    void clientConnected(RemoteClient client);

    void messageReceived(RemoteClient client, IDebugMessage message);

    void clientDisconnected(RemoteClient client);

    void serverExited();

}
