// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.AbstractReportListDataPlugin: the base of report query plug-ins (batches, query, columns).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object extraParam) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
