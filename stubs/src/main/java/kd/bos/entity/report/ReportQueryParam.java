// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.ReportQueryParam: the parameter of a report query: its filter and batch.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private final IReportBatchQueryInfo batchInfo = new IReportBatchQueryInfo() {
        private int countPerBatch = 1;
        private List<Row> currentBatchRows;

        @Override
        public void setCountPerBatch(int count) {
            countPerBatch = count;
        }

        @Override
        public int getCountPerBatch() {
            return countPerBatch;
        }

        @Override
        public List<Row> getCurrentBatchRows() {
            return currentBatchRows;
        }

        @Override
        public void setCurrentBatchRows(List<Row> rows) {
            currentBatchRows = rows;
        }
    };

    public FilterInfo getFilter() {
        return filter;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
