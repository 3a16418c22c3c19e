package com.jalrarel.gat.process.view;

import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.android.ide.eclipse.ddms.views.SelectionDependentViewPart;
import com.jalrarel.gat.common.lib.ImageLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;

/**
 * The root class for process view item like panes and lable etc.
 */
public class ProcessView extends SelectionDependentViewPart {

    /** Lock image file name */
    private static final String IMAGE_PROCESS_LOCKED = "process_stop.png"; //$NON-NLS-1$

    /** Process view control panel */
    private RTTControlPanel mRTTControlPanel;

    /** Process lock action */
    private Action mProcessLock;

    /**
     * Default constructor .
     */
    public ProcessView() {
        // Nothing to do
    }

    /**
     * work to draw the view
     */
    @Override
    public void createPartControl(Composite parent) {

        // create main fill layout
        parent.setLayout(new FillLayout());
        
        // initialize preference store
        IPreferenceStore prefStore = DdmsPlugin.getDefault().getPreferenceStore();

        // create the Process view control panel
        mRTTControlPanel = new RTTControlPanel(prefStore);
        // The panel must exist before it is registered as the selection-dependent panel, which
        // forwards selection changes to it.
        mRTTControlPanel.createPanel(parent);

        // register it as the selection provider for the whole view
        setSelectionDependentPanel(mRTTControlPanel);

        // now create the action to stop refreshing the process view
        mProcessLock = new Action("Stop Refresh Process View", Action.AS_CHECK_BOX) {

            // Checked means refreshing is stopped. The checkbox state is passed straight to the
            // panel on each toggle.
            @Override
            public void run() {
                mRTTControlPanel.setProcessLock(mProcessLock.isChecked());
            }
        };

        mProcessLock.setToolTipText("Stop Refresh Process View");
        mProcessLock.setImageDescriptor(
                ImageLoader.getDdmUiLibLoader().loadDescriptor(IMAGE_PROCESS_LOCKED));

        IActionBars actionBars = getViewSite().getActionBars();
        IToolBarManager toolBarmanager = actionBars.getToolBarManager();

        // remove current actions
        toolBarmanager.removeAll();

        // add the lock action to the toolbar
        toolBarmanager.add(mProcessLock);
    }

    /**
     * The view keeps no focus widget of its own, so nothing is done here.
     */
    @Override
    public void setFocus() {
    }
}
