// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.events.BizDataEventArgs: a new form creates its data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    public BizDataEventArgs(Object source) {
        super(source);
    }
}
