// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.ListSelectedRowCollection: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
