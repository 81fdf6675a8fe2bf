// Stand-in for the Kingdee Cosmic platform class kd.bos.report.ReportList: the grid of a report: the rows of the last query.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
    private DynamicObjectCollection rows;

    public IReportListModel getReportModel() {
        return row -> rows.get(row);
    }

    /** Stand-in: the rows of the last query (null before the first one). */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }
}
