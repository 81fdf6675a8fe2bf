// Stand-in for the Kingdee Cosmic platform class kd.bos.report.IReportView: the view of a report form.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    ReportQueryParam getQueryParam();
}
