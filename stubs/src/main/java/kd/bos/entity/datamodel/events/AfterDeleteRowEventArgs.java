// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: sent after entry rows were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {
    public AfterDeleteRowEventArgs(Object source) {
        super(source);
    }
}
