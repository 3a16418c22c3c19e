/*
 * Checks that GATToolsMenu.fill builds the Tools menu from the install's menu XML, which
 * layInstall lays just before; describe flattens the menu tree into strings so the whole tree
 * compares in one assertion.
 */
package com.jalrarel.gat.actions.menu;

import static org.junit.Assert.assertEquals;

import com.jalrarel.gat.actions.UiTest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Tools menu: built from the install's GAT_tools_menu.xml. */
public class GATToolsMenuTest {

    @Test
    public void menusItemsAndSeparatorsComeFromTheInstallXml() throws Exception {
        UiTest.layInstall();
        Menu menu = new Menu(new Shell(Display.getDefault()), SWT.DROP_DOWN);
        new GATToolsMenu().fill(menu, 0);
        assertEquals(List.of("Log Tools>[Open LogViewer folder]", "-", "Install Folder"), describe(menu));
    }

    /** Each item as its text ("-" for a separator), a cascade followed by its sub-menu. */
    private static List<String> describe(Menu menu) {
        List<String> items = new ArrayList<String>();
        for (MenuItem item : menu.getItems()) {
            // Separators are checked first, since they carry no text.
            if ((item.getStyle() & SWT.SEPARATOR) != 0) {
                items.add("-");
            } else if (item.getMenu() != null) {
                // A sub-menu is written as its text, then ">", then the list's toString, for
                // example "Log Tools>[Open LogViewer folder]".
                items.add(item.getText() + ">" + describe(item.getMenu()));
            } else {
                items.add(item.getText());
            }
        }
        return items;
    }
}
