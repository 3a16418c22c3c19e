/*
 * Finds the symbol directory for a connected device by running a Python lookup script with the
 * device's build properties, falling back to asking the user through SelectSymbolPathDialog. One
 * shared instance caches the path found by initSymbolPath. getSymbolPath reuses that cache or
 * repeats the lookup and, if still nothing is found, opens the dialog. initSymbolPath must run
 * first, since without a device every lookup returns empty.
 */
package com.jalrarel.gat.common.lib.symbol;

import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.Configuration;
import com.jalrarel.gat.common.lib.Utils;
import com.jalrarel.gat.common.lib.commands.GatPcCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.PlatformUI;

public class SymbolPath {
	private static SymbolPath mInstance;
	private static final String SEARCH_PATH_PREFIX = "find:";
	private static final String PATH_PREFIX = "symbolpath:";
	private static final String FIND_SYMBOL_PYTHON = "symbol" + File.separator + "findsymbol.pyc";
	private String mSearchPathStr = "";
	private String mSymbolPathStr = "";
	private IDevice mDevice;

	private SymbolPath() {
	}

	synchronized public static SymbolPath getInstance() {
		if (mInstance == null) {
			mInstance = new SymbolPath();
		}
		return mInstance;
	}

	public void initSymbolPath(IDevice _device){
		this.mDevice = _device;
		mSymbolPathStr = "";
		// The cache was just cleared so the lookup really runs; true keeps initialization from
		// opening the dialog.
		mSymbolPathStr = getSymbolPath(true);
	}

	public String getSymbolPath() {
		return getSymbolPath(false);
	}

	private String getSymbolPath(boolean _isFromInit) {
		if(mDevice == null){
			return "";
		}
		if(mSymbolPathStr != null && !"".equals(mSymbolPathStr)){
			return mSymbolPathStr;
		}
		String symbolpath = "";

		// With CUSTOMER_RELEASE set the script is skipped, so only the dialog can supply a path.
		if (Configuration.CUSTOMER_RELEASE == false)
		{
			List<String> rs_list = GatPcCommand.executePcCommand(getCommand());
			mSearchPathStr = "";
			// Each find: line adds one line to mSearchPathStr, and the first symbolpath: line ends
			// the scan, e.g. find:/a, find:/b, symbolpath:/x give /a and /b as search text and /x
			// as path; None means not found.
			for(String line : rs_list){
				if(line.startsWith(SEARCH_PATH_PREFIX)){
					mSearchPathStr = mSearchPathStr + line.substring(SEARCH_PATH_PREFIX.length()) + System.getProperty("line.separator");
				}else if(line.startsWith(PATH_PREFIX)){
					symbolpath = line.substring(PATH_PREFIX.length());
					if(symbolpath.equals("None"))
						symbolpath = "";
					break;
				}
			}
		}

		if(_isFromInit == false && (symbolpath == null || "".equals(symbolpath))){
			symbolpath = chooseSymbolPath("");
		}
		System.out.println("Current symbolPath : " + symbolpath);
		return symbolpath;
	}

	private String[] getCommand(){
		String project = mDevice.getProperty("ro.product.model");
		String branch = mDevice.getProperty("ro.mediatek.version.branch");
		String version = mDevice.getProperty("ro.mediatek.version.release");
		String device = "None";
		String variant = mDevice.getProperty("ro.build.type");
		// Any missing property returns null instead of a command.
		if(project == null | branch == null | version == null | variant == null){
			return null;
		}

		List<String> cmd = new ArrayList<String>();
		if (Utils.CURRENT_PLATFORM == Utils.PLATFORM_WINDOWS) {
			cmd.add(Utils.GAT_PYTHON_PATH);		
			// Quoted on Windows so a path with spaces stays one argument.
			cmd.add("\"" + Utils.GAT_SCRIPT_PATH + FIND_SYMBOL_PYTHON + "\"");
			cmd.add(project);
			cmd.add(branch);
			cmd.add(version);
			cmd.add(device);
			cmd.add(variant);
			cmd.add("False");
		}else {
			cmd.add(Utils.GAT_PYTHON_PATH);		
			cmd.add(Utils.GAT_SCRIPT_PATH + FIND_SYMBOL_PYTHON);
			cmd.add(project);
			cmd.add(branch);
			cmd.add(version);
			cmd.add(device);
			cmd.add(variant);
			cmd.add("False");
		}
		return cmd.toArray(new String[cmd.size()]);
	}

	private String chooseSymbolPath(String symbolPath){
		SelectSymbolPathDialog dlg = new SelectSymbolPathDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), symbolPath);
		// The collected search locations become the dialog message, shown because the dialog
		// starts with an empty path; open blocks until it closes.
		dlg.setMessage(mSearchPathStr);
		dlg.open();
		symbolPath = dlg.getSymbolPath();
		return symbolPath;
	}
}
