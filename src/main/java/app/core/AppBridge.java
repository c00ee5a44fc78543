/*
 * Lets activities reach the Application's shared websocket factory and its logout hook.
 */
package app.core;

import com.neovisionaries.ws.client.WebSocketFactory;

/**
 * What the activities ask of the Application: the shared websocket factory and the logout hook.
 */
public interface AppBridge {
    WebSocketFactory getSocketConfig();

    void onLogout();
}
