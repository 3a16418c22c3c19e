/*
 * Tree node for one device, holding its name and its RTTPid process children; setChildren stores
 * the given list object itself, so a holder of the old list no longer sees the node's updates.
 */
package com.jalrarel.gat.process.view;

import java.util.ArrayList;
import java.util.List;

public class RTTDevice implements IRTTTreeNode<RTTPid>{

    private String deviceSerialNumer = null;
    private List<RTTPid> children = new ArrayList<RTTPid>();
    public boolean mCheckUpdateRTT = false;

    public String getName() {
        return deviceSerialNumer;
    }

    public void setName(String name) {
        deviceSerialNumer = name;
    }

    public void setChildren(List<RTTPid> pids) {
        children = pids;
        
    }
    public List<RTTPid> getChildren() {
        return children;
    }
    
    
}
