/*
 * Builds a tools menu at run time from an XML file in the Eclipse root directory. fill loads the
 * document through getXmlDoc and checks the root tag. It then hands each top-level child to
 * fillMenu, which recurses into nested menus, so the SWT menu tree mirrors the XML nesting.
 * Selecting a leaf item sends a usage feedback record and then launches the item's cmdUrl,
 * resolved against the same root directory, through the Windows shell.
 */
package com.jalrarel.gat.actions.menu;

import com.mediatek.utils.uat.UATAdapter;
import com.mediatek.utils.uat.UATConstant;
import com.jalrarel.gat.common.lib.Utils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GATToolsMenu extends ContributionItem {

    /**
     * Tag names are compared case-insensitively, so "ToolsMenu" or "MENUITEM" are accepted as
     * well.
     */
    private static final String XML_TITLE = "toolsMenu";
    private static final String XML_MENU = "menu";
    private static final String XML_MENU_ITEM = "menuItem";
    private static final String XML_MENU_SEPARATOR = "menuSeparator";

    public GATToolsMenu() {
    }

    public GATToolsMenu(String id) {
        super(id);
    }

    /**
     * The file is read and parsed again on every call, so edits to it show up the next time the
     * menu is filled; if the file is absent or cannot be parsed, nothing is added.
     */
    public void fill(Menu menu, int index) {
        // get document
        Document doc = getXmlDoc();
        if (doc == null) {
            return;
        }

        // analyse xml doc
        Element element = doc.getDocumentElement();

        // A wrong root tag is only logged to standard output; the user sees an unchanged menu.
        if (!XML_TITLE.equalsIgnoreCase(element.getTagName())) {
            System.out.println("The format of GAT_tools_menu.xml is error!");
            return;
        }
        NodeList nodeList = element.getChildNodes();

        // Child nodes include whitespace text and comments; fillMenu ignores any node whose name
        // matches none of the three tags.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            fillMenu(node, menu);
        }

    }

    /**
     * Returns null when the file does not exist or when building or parsing fails; failures are
     * printed as stack traces rather than thrown.
     */
    private Document getXmlDoc() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = null;
        try {
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // GAT_tools_menu.xml: location is the root directory of eclipse
            File toolsMenuFile = new File(Utils.ECLIPSEROOT + "GAT_tools_menu.xml");
            // The file name is appended directly to Utils.ECLIPSEROOT, so that prefix must already
            // end with a path separator.
            if (toolsMenuFile.exists()) {
                doc = db.parse(toolsMenuFile);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;
    }

    private void fillMenu(Node node, Menu parentMenu) {

        // A menu element without a text attribute is skipped together with all of its children.
        if (XML_MENU.equalsIgnoreCase(node.getNodeName())) { // Menu
            Node text = node.getAttributes().getNamedItem("text");
            if (text != null) {
                MenuItem item = new MenuItem(parentMenu, SWT.CASCADE);
                item.setText(text.getNodeValue());
                // The submenu belongs to the parent's shell and is attached to the cascade item,
                // so each nested menu element adds one more dropdown level.
                Menu subMenu = new Menu(parentMenu.getShell(), SWT.DROP_DOWN);
                item.setMenu(subMenu);
                NodeList nodeList = node.getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node childNode = nodeList.item(i);
                    fillMenu(childNode, subMenu);
                }
            }
        } else if (XML_MENU_ITEM.equalsIgnoreCase(node.getNodeName())) { // MenuItem

            NamedNodeMap namedNodeMap = node.getAttributes();
            final Node text = namedNodeMap.getNamedItem("text");
            final Node cmdUrl = namedNodeMap.getNamedItem("cmdUrl");

            // An item needs both text and cmdUrl; if either is missing, the element adds nothing.
            if (text != null && cmdUrl != null) {
                MenuItem subItem = new MenuItem(parentMenu, SWT.NONE);
                subItem.setText(text.getNodeValue());
                subItem.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        try {
                            // for UAT log begin
                            JSONObject obj = UATAdapter.createNewFeedBack(UATConstant.key.gattoolsmenu
                                    .toString());
                            // If building or sending the feedback throws JSONException, control
                            // jumps to the catch before exec, so the command is not launched.
                            obj.put(UATConstant.key.gattoolsmenu_cmdurlvalue.toString(),
                                    cmdUrl.getNodeValue());
                            UATAdapter.send(obj);
                            // for UAT log end
                            // The empty title keeps start from taking a quoted path as the
                            // window title.
                            Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", "start", "",
                                    Utils.ECLIPSEROOT + cmdUrl.getNodeValue()});
                        } catch (DOMException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        } else if (XML_MENU_SEPARATOR.equalsIgnoreCase(node.getNodeName())) { // menuSeparator
            Separator separator = new Separator();
            // The separator is appended after the items already in the menu, so its position
            // follows document order.
            separator.fill(parentMenu, parentMenu.getItemCount());
        }
    }
}
