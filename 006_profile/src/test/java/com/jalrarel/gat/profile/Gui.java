/*
 * Gives the profile job tests a started plug-in, the device, a host window and a way to answer
 * dialogs while the code under test blocks inside them. start must run first, on the UI thread,
 * because run and the dialog helpers use host and Display.getCurrent. steps queues Step objects
 * and a repeating 200 ms timer tries only the head one, so steps are done strictly in order, each
 * once its finder returns non-null. The widget helpers walk the control tree depth-first; native
 * GTK dialogs are found and answered through GTK calls instead.
 */
package com.jalrarel.gat.profile;

import com.android.ddmlib.IDevice;
import com.jalrarel.gat.common.lib.Activator;
import com.jalrarel.gat.common.lib.DeviceSelectionListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stub.device.DeviceFixture;

/**
 * The host's part for the job tests: the plug-in started before the bridge (as the host does), the
 * device, an active host window the actions take as their shell, and a hand on the dialogs the code
 * blocks in. SWT shells are driven through their widgets; native GTK dialogs (MessageBox,
 * FileDialog, DirectoryDialog) through GTK itself, as posted keys do not reach their buttons
 * reliably without a window manager.
 */
public final class Gui {
	/**
	 * The window actions take as their shell; shell() never matches it, and run waits for it to be
	 * active.
	 */
	public static Shell host;

	public static void start() throws Exception {
		// Bundle answers only getSymbolicName; every other call on it returns null, as do
		// BundleContext calls other than getBundle.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(p, m, a) -> m.getName().equals("getSymbolicName") ? "gatcommonlib" : null);
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (p, m, a) -> m.getName().equals("getBundle") ? bundle : null);
		// The plug-in is started before DeviceFixture.device() brings up the device, the order the
		// host uses.
		new Activator().start(context);
		DeviceFixture.device();
		host = new Shell(Display.getDefault());
		host.setText("GAT");
		host.setBounds(0, 0, 400, 300);
		host.open();
	}

	/** Runs the action as its menu item does: from the active host window, this device selected. */
	public static void run(IAction action) throws Exception {
		// ddmlib may also report an emulator of the machine; the tests' device is the one selected.
		IDevice device = DeviceFixture.device();
		// The device is announced only when another one is selected, so repeated runs do not
		// report the same connection again.
		if (DeviceSelectionListener.getInstance().getCurrentDevice() != device) {
			DeviceSelectionListener.getInstance().deviceConnected(device);
		}
		host.forceActive();
		// The wait's result is ignored: after five seconds the action runs even if host never
		// became active.
		waitFor(() -> Display.getCurrent().getActiveShell() == host, 5000);
		action.run();
	}

	public static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		Display display = Display.getCurrent();
		// Returns true at once when done already holds; otherwise dispatches events, sleeping 20
		// ms when none are queued, and gives up once ms has passed.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		return true;
	}

	/** One thing to do to a dialog once it is found. */
	public static final class Step<T> {
		final Supplier<T> find;
		final Consumer<T> act;

		Step(Supplier<T> find, Consumer<T> act) {
			this.find = find;
			this.act = act;
		}
	}

	public static <T> Step<T> when(Supplier<T> find, Consumer<T> act) {
		return new Step<>(find, act);
	}

	/**
	 * Tries the first pending step every 200 ms on the UI thread (timers also run in the nested
	 * loops of open dialogs). Returns the pending steps: empty once all were done.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Deque<Step<?>> steps(Step<?>... steps) {
		// The caller keeps this deque and checks it is empty afterwards to know every step was
		// done.
		Deque<Step<?>> pending = new ArrayDeque<>(Arrays.asList(steps));
		Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			public void run() {
				// With no steps left the timer is not rescheduled, so it stops.
				if (pending.isEmpty()) {
					return;
				}
				Object found = pending.peek().find.get();
				// Rescheduling happens before the act, so the timer keeps running even if the act
				// throws or opens a nested event loop.
				display.timerExec(200, this);
				// At most one step is done per tick; a found step is removed and then acted on,
				// and an unfound one is tried again 200 ms later.
				if (found != null) {
					((Step) pending.poll()).act.accept(found);
				}
			}
		});
		return pending;
	}

	public static Supplier<Shell> shell(String title) {
		// Matches a visible shell other than host whose title equals title exactly; null when none
		// does.
		return () -> Arrays.stream(Display.getCurrent().getShells())
				.filter(s -> s != host && s.isVisible() && title.equals(s.getText())).findFirst().orElse(null);
	}

	public static Supplier<Shell> messageDialog() {
		// JFace dialogs keep themselves as their shell's data, which tells a MessageDialog shell
		// from other shells.
		return () -> Arrays.stream(Display.getCurrent().getShells())
				.filter(s -> s.isVisible() && s.getData() instanceof MessageDialog).findFirst().orElse(null);
	}

	/** A shown native GTK window of the type, e.g. GtkMessageDialog or GtkFileChooserDialog. */
	public static Supplier<Long> gtk(String type) {
		return () -> {
			long found = 0, list = GTK.gtk_window_list_toplevels();
			// Every visible toplevel of the type is visited, so the last match in GTK's list is
			// the one returned.
			for (long l = list; l != 0; l = OS.g_list_next(l)) {
				long w = OS.g_list_data(l);
				if (GTK.gtk_widget_get_visible(w)
						&& type.equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) {
					found = w;
				}
			}
			// The list from gtk_window_list_toplevels is freed here; the windows themselves are
			// not.
			OS.g_list_free(list);
			return found == 0 ? null : found;
		};
	}

	/** Answers a native dialog as its button does (SWT.OK, SWT.CANCEL, or GTK's accept, -3). */
	public static void respond(long dialog, int response) {
		// The signal name is NUL-terminated ASCII because GTK reads it as a C string.
		OS.g_signal_emit_by_name(dialog, "response\0".getBytes(StandardCharsets.US_ASCII), response);
	}

	/** A file or folder dialog: names the path, then accepts once the chooser holds it. */
	public static Step<?>[] choose(File path) {
		// The trailing slash of a folder URI is cut before it is set; accepting waits for the
		// second step, which checks the chooser already reports the same absolute path.
		return new Step<?>[] {
				when(gtk("GtkFileChooserDialog"), w -> GTK3.gtk_file_chooser_set_uri(w,
						(path.toURI().toString().replaceFirst("/$", "") + "\0").getBytes(StandardCharsets.UTF_8))),
				when(() -> {
					Long w = gtk("GtkFileChooserDialog").get();
					return w != null && path.getAbsolutePath()
							.equals(Converter.cCharPtrToJavaString(GTK3.gtk_file_chooser_get_filename(w), true)) ? w : null;
				}, w -> respond(w, -3)) };
	}

	public static Step<?>[] concat(Step<?>[] a, Step<?>... b) {
		// The steps of a come first, then those of b, keeping the order steps() will run them in.
		Step<?>[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** The texts of the labels, text fields and buttons under the control, one a line. */
	public static String texts(Control control) {
		StringBuilder all = new StringBuilder();
		if (control instanceof Label) {
			all.append(((Label) control).getText()).append('\n');
		} else if (control instanceof Text) {
			all.append(((Text) control).getText()).append('\n');
		} else if (control instanceof Button) {
			all.append(((Button) control).getText()).append('\n');
		}
		// Children are visited after the control itself, so texts come out depth-first in creation
		// order.
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				all.append(texts(child));
			}
		}
		return all.toString();
	}

	/** The widgets of the type under the control, in the order they were made. */
	public static <T extends Control> List<T> all(Control control, Class<T> type) {
		List<T> all = new ArrayList<>();
		if (type.isInstance(control)) {
			all.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				all.addAll(all(child, type));
			}
		}
		return all;
	}

	/** The first widget of the type under the control showing the text (any text if null). */
	public static <T extends Control> T find(Control control, Class<T> type, String text) {
		// A widget matches when its texts equal text plus a newline; for a composite all
		// descendant texts count, so it matches only when exactly one text-bearing widget under it
		// shows text.
		return all(control, type).stream().filter(c -> text == null || texts(c).equals(text + "\n")).findFirst().orElse(null);
	}

	public static void click(Button button) {
		// Only listeners are notified; a check or radio button's selection state is not changed.
		button.notifyListeners(SWT.Selection, new Event());
	}
}
