/*
 * Stand-in for the Eclipse workbench with the DDMS plug-in (the host program, which cannot run
 * here): the short example that does the host's part and no more. It points Utils at the install
 * folder, starts the adb bridge and the GAT plug-in's Activator, and opens one window with a
 * device list, the parts' menus and toolbar, the Process and Kernel Log views, Window >
 * Preferences and the status line.
 */
package stub.host;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.android.ide.eclipse.ddms.DdmsPlugin;
import com.jalrarel.gat.actions.CheckForUpdate;
import com.jalrarel.gat.actions.ClearRedScreen;
import com.jalrarel.gat.actions.OpenADBCommandWindow;
import com.jalrarel.gat.actions.OpenGATAboutDialog;
import com.jalrarel.gat.actions.OpenHelpLink;
import com.jalrarel.gat.actions.OpenLogViewer;
import com.jalrarel.gat.actions.StartBugReport;
import com.jalrarel.gat.actions.dbpuller.DBPullerAction;
import com.jalrarel.gat.actions.dbpuller.DBPullerPreferencePage;
import com.jalrarel.gat.actions.debugsettings.DebugSettingsAction;
import com.jalrarel.gat.actions.menu.GATToolsMenu;
import com.jalrarel.gat.actions.xlogsettings.XLogSettings;
import com.jalrarel.gat.common.lib.Activator;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.statusline.GATStatusLineContributionItem;
import com.jalrarel.gat.framework.analyzer.FAPreferencePage;
import com.jalrarel.gat.kernellog.view.KernelLogView;
import com.jalrarel.gat.process.view.ProcessView;
import com.jalrarel.gat.profile.applaunch.AppLaunchEnable;
import com.jalrarel.gat.profile.applaunch.AppLaunchStart;
import com.jalrarel.gat.profile.cputime.CPUTimeAutoRun;
import com.jalrarel.gat.profile.cputime.CPUTimeEnd;
import com.jalrarel.gat.profile.cputime.CPUTimeLoadFile;
import com.jalrarel.gat.profile.cputime.CPUTimeStart;
import com.jalrarel.gat.profile.ftrace.FtraceStart;
import com.jalrarel.gat.profile.ftrace.FtraceStop;
import com.jalrarel.gat.profile.shutdowntime.ShutdownTimeStartAction;
import com.jalrarel.gat.save.log.SaveLogAction;
import com.jalrarel.gat.save.log.SaveLogPreferencePage;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class GatHost extends ApplicationWindow implements AndroidDebugBridge.IDeviceChangeListener {

	private final Activator mActivator = new Activator();
	/**
	 * Under OSGi the framework hands the activator a full context. This one answers only
	 * getBundle, and that bundle answers only getSymbolicName (the plug-in's ID) and getState
	 * (ACTIVE). Every other call on either gives null, false or 0.
	 */
	private final BundleContext mContext = proxy(BundleContext.class,
			Map.of("getBundle", proxy(Bundle.class, Map.of("getSymbolicName", Activator.PLUGIN_ID,
					"getState", Bundle.ACTIVE))));
	private final List<ViewPart> mViews = new ArrayList<ViewPart>();
	private final List<IDevice> mDevices = new ArrayList<IDevice>();
	private org.eclipse.swt.widgets.List mDeviceList;
	private IAction mSaveLog;

	public static void main(String[] args) throws Exception {
		// The Eclipse launcher sets osgi.install.area itself. Here it comes from the gat.install
		// property, else the GAT_INSTALL variable, else a folder named install under the working
		// directory.
		setInstallArea(System.getProperty("gat.install", System.getenv().getOrDefault("GAT_INSTALL", "install"))); //$NON-NLS-1$
		GatHost host = new GatHost();
		host.start();
		host.setBlockOnOpen(true);
		host.open();
		Display.getCurrent().dispose();
		// The workbench ends its process once it has closed, whatever threads a plug-in left.
		System.exit(0);
	}

	/** Utils reads the install folder from osgi.install.area, which must end with a separator. */
	public static void setInstallArea(String installFolder) {
		System.setProperty("osgi.install.area", //$NON-NLS-1$
				"file:" + new File(installFolder, "modules/eclipse").getAbsolutePath() + File.separator); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public GatHost() {
		super(null);
	}

	/** Starts the bridge and the plug-in the way DDMS and the workbench do, then makes the menus. */
	public void start() throws Exception {
		AndroidDebugBridge.init(false);
		// Started before the actions and before the bridge looks for devices, so the plug-in
		// hears of every connection first.
		mActivator.start(mContext);
		addMenuBar();
		addToolBar(SWT.FLAT);
		addStatusLine();
		AndroidDebugBridge.addDeviceChangeListener(this);
		AndroidDebugBridge.createBridge(DdmsPlugin.getAdb(), false);
	}

	@Override
	public boolean close() {
		AndroidDebugBridge.removeDeviceChangeListener(this);
		for (ViewPart view : mViews) {
			view.dispose();
		}
		// The workbench window has no step like this. On close a running log save is switched off
		// and its action is run once more, before the activator stops.
		if (mSaveLog.isChecked()) {
			mSaveLog.setChecked(false);
			mSaveLog.run();
		}
		try {
			mActivator.stop(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlatformUI.getDialogSettingsProvider(mContext.getBundle()).saveDialogSettings();
		PlatformUI.setWorkbench(null);
		AndroidDebugBridge.terminate();
		return super.close();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("GAT"); //$NON-NLS-1$
		shell.setSize(1200, 800);
	}

	@Override
	protected Control createContents(Composite parent) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		mDeviceList = new org.eclipse.swt.widgets.List(sash, SWT.SINGLE | SWT.BORDER);
		mDeviceList.addListener(SWT.Selection, e -> selectDevice(mDeviceList.getSelectionIndex()));

		CTabFolder tabs = new CTabFolder(sash, SWT.BORDER);
		addView(tabs, "Process", new ProcessView()); //$NON-NLS-1$
		addView(tabs, "Kernel Log", new KernelLogView()); //$NON-NLS-1$
		tabs.setSelection(0);
		sash.setWeights(1, 5);

		final Shell shell = getShell();
		IWorkbenchWindow window = proxy(IWorkbenchWindow.class, Map.of("getShell", shell)); //$NON-NLS-1$
		// This workbench answers only getActiveWorkbenchWindow (a window whose only answer is this
		// shell), getDisplay and close, which closes this window. Any other call gives null, false
		// or 0, not what the Eclipse workbench would return.
		PlatformUI.setWorkbench((IWorkbench) Proxy.newProxyInstance(IWorkbench.class.getClassLoader(),
				new Class<?>[] { IWorkbench.class }, (p, method, args) -> {
					switch (method.getName()) {
					case "getActiveWorkbenchWindow": //$NON-NLS-1$
						return window;
					case "getDisplay": //$NON-NLS-1$
						return shell.getDisplay();
					case "close": //$NON-NLS-1$
						return close();
					default:
						return defaultValue(method.getReturnType());
					}
				}));
		refreshDevices();
		return sash;
	}

	@Override
	protected MenuManager createMenuManager() {
		MenuManager bar = new MenuManager();
		mSaveLog = new SaveLogAction();

		MenuManager debug = new MenuManager("&Debug", Utils.MENU_DEBUG_ID); //$NON-NLS-1$
		debug.add(mSaveLog);
		debug.add(new ClearRedScreen());
		debug.add(new DebugSettingsAction());
		debug.add(new XLogSettings());
		debug.add(new DBPullerAction());
		debug.add(new OpenADBCommandWindow());
		debug.add(new StartBugReport());
		bar.add(debug);

		MenuManager profile = new MenuManager("&Profile", Utils.MENU_PROFILE_ID); //$NON-NLS-1$
		MenuManager cpuTime = new MenuManager("CPU Time"); //$NON-NLS-1$
		cpuTime.add(new CPUTimeStart());
		cpuTime.add(new CPUTimeEnd());
		cpuTime.add(new CPUTimeAutoRun());
		cpuTime.add(new CPUTimeLoadFile());
		profile.add(cpuTime);
		profile.add(new Separator());
		profile.add(new FtraceStart());
		profile.add(new FtraceStop());
		profile.add(new Separator());
		profile.add(new AppLaunchEnable());
		profile.add(new AppLaunchStart());
		profile.add(new Separator());
		MenuManager shutdownTime = new MenuManager("Shutdown Time"); //$NON-NLS-1$
		shutdownTime.add(new ShutdownTimeStartAction());
		profile.add(shutdownTime);
		bar.add(profile);

		MenuManager tools = new MenuManager("&Tools", Utils.MENU_TOOLS_ID); //$NON-NLS-1$
		tools.add(new OpenLogViewer());
		tools.add(new Separator());
		tools.add(new GATToolsMenu());
		bar.add(tools);

		MenuManager window = new MenuManager("&Window"); //$NON-NLS-1$
		window.add(new Action("&Preferences") { //$NON-NLS-1$
			@Override
			public void run() {
				createPreferenceDialog().open();
			}
		});
		bar.add(window);

		MenuManager help = new MenuManager("&Help"); //$NON-NLS-1$
		help.add(new OpenHelpLink());
		help.add(new OpenGATAboutDialog());
		help.add(CheckForUpdate.getInstance());
		bar.add(help);
		return bar;
	}

	@Override
	protected ToolBarManager createToolBarManager(int style) {
		ToolBarManager toolBar = new ToolBarManager(style);
		toolBar.add(mSaveLog);
		return toolBar;
	}

	@Override
	protected StatusLineManager createStatusLineManager() {
		StatusLineManager statusLine = super.createStatusLineManager();
		statusLine.add(GATStatusLineContributionItem.getInstance());
		return statusLine;
	}

	public PreferenceDialog createPreferenceDialog() {
		PreferenceManager manager = new PreferenceManager();
		addPage(manager, "savelog", "Save Log", new SaveLogPreferencePage()); //$NON-NLS-1$ //$NON-NLS-2$
		addPage(manager, "fa", "Framework Analyzer", new FAPreferencePage()); //$NON-NLS-1$ //$NON-NLS-2$
		addPage(manager, "dbpuller", "DB Puller", new DBPullerPreferencePage()); //$NON-NLS-1$ //$NON-NLS-2$
		return new PreferenceDialog(getShell(), manager);
	}

	private void addPage(PreferenceManager manager, String id, String title, IWorkbenchPreferencePage page) {
		page.init(PlatformUI.getWorkbench());
		((IPreferencePage) page).setTitle(title);
		manager.addToRoot(new PreferenceNode(id, (IPreferencePage) page));
	}

	/** Shows a view in its own tab, with a plain site whose action bars hold real managers. */
	private void addView(CTabFolder tabs, String title, ViewPart view) {
		Composite tab = new Composite(tabs, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = layout.marginWidth = 0;
		tab.setLayout(layout);
		final ToolBarManager toolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		toolBar.createControl(tab).setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		final MenuManager menu = new MenuManager();
		Composite content = new Composite(tab, SWT.NONE);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));

		// These action bars give the view its own toolbar and this window's status line. The menu
		// manager never gets a control, so menu contributions are not shown. updateActionBars only
		// refreshes the toolbar, and other calls give null, false or 0.
		IActionBars bars = (IActionBars) Proxy.newProxyInstance(IActionBars.class.getClassLoader(),
				new Class<?>[] { IActionBars.class }, (p, method, args) -> {
					switch (method.getName()) {
					case "getToolBarManager": //$NON-NLS-1$
						return toolBar;
					case "getMenuManager": //$NON-NLS-1$
						return menu;
					case "getStatusLineManager": //$NON-NLS-1$
						return getStatusLineManager();
					case "updateActionBars": //$NON-NLS-1$
						toolBar.update(true);
						return null;
					default:
						return defaultValue(method.getReturnType());
					}
				});
		try {
			// A workbench site would answer everything. This site answers only getActionBars,
			// getShell and getId, which is the view's class name rather than an id from
			// plugin.xml. getPage, getWorkbenchWindow and the rest give null, false or 0.
			view.init(proxy(IViewSite.class, Map.of("getActionBars", bars, "getShell", tabs.getShell(), //$NON-NLS-1$ //$NON-NLS-2$
					"getId", view.getClass().getName()))); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		view.createPartControl(content);
		toolBar.update(true);
		CTabItem item = new CTabItem(tabs, SWT.NONE);
		item.setText(title);
		item.setControl(tab);
		mViews.add(view);
	}

	private void selectDevice(int index) {
		DdmsPlugin.getDefault().selectDevice(index >= 0 && index < mDevices.size() ? mDevices.get(index) : null);
	}

	/** Lists the bridge's devices; the first one is selected when none is. */
	private void refreshDevices() {
		AndroidDebugBridge bridge = AndroidDebugBridge.getBridge();
		IDevice selected = DdmsPlugin.getDefault().getCurrentDevice();
		mDevices.clear();
		mDeviceList.removeAll();
		for (IDevice device : bridge == null ? new IDevice[0] : bridge.getDevices()) {
			mDevices.add(device);
			mDeviceList.add(device.getSerialNumber() + "  [" + device.getState() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int index = mDevices.indexOf(selected);
		if (index < 0 && !mDevices.isEmpty()) {
			index = 0;
		}
		mDeviceList.select(index);
		if (index < 0 || mDevices.get(index) != selected) {
			selectDevice(index);
		}
	}

	private void onDeviceChange() {
		Display display = getShell() == null ? null : getShell().getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(() -> {
				if (mDeviceList != null && !mDeviceList.isDisposed()) {
					refreshDevices();
				}
			});
		}
	}

	@Override
	public void deviceConnected(IDevice device) {
		onDeviceChange();
	}

	@Override
	public void deviceDisconnected(IDevice device) {
		onDeviceChange();
	}

	@Override
	public void deviceChanged(IDevice device, int changeMask) {
		onDeviceChange();
	}

	/** A plain implementation of an interface: the given answers by method name, else defaults. */
	static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName())
						: defaultValue(method.getReturnType())));
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		return null;
	}
}
