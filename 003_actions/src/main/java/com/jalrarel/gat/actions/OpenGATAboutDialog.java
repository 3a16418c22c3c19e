/*
 * Menu action that opens a new AboutDialog each time it runs and records no usage event.
 */
package com.jalrarel.gat.actions;

import com.jalrarel.gat.common.lib.GatAction;

/**
 * GAT about dialog.
 * 
 */
public class OpenGATAboutDialog extends GatAction {
    /**
     * Constructor.
     */
    public OpenGATAboutDialog() {
        super("About &GAT", "gat.open.about.dialog");
    }
    @Override
    public void run() {
        new AboutDialog().open();
    }

}
