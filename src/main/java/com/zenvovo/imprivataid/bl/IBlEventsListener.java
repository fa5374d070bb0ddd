/*
 * Callback receiving connectivity, Bluetooth and enrollment events from BusinessLayerManager.
 */
package com.zenvovo.imprivataid.bl;

public interface IBlEventsListener {
    void onEvent(BlEvent blEvent);
}
