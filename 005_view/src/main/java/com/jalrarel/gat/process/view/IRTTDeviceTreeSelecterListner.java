package com.jalrarel.gat.process.view;

/**
 * listener for device tree selecter; when selection happens will notify.
 *
 */
public interface IRTTDeviceTreeSelecterListner {

    /**
     * call when selecter changed
     */
    void selectionChanged(RTTPid selection);
}
