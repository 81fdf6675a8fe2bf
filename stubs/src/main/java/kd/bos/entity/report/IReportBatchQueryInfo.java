// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.IReportBatchQueryInfo: the batch a report query runs for.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {
    void setCountPerBatch(int count);

    int getCountPerBatch();

    List<Row> getCurrentBatchRows();

    void setCurrentBatchRows(List<Row> rows);
}
