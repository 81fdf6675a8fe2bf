// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.IReportListModel: the rows of a report grid.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);
}
