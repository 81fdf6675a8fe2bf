// Stand-in for the Kingdee Cosmic platform class kd.bos.report.plugin.AbstractReportFormPlugin: the base of report form plug-ins: filter, row processing and export events.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
        NumberFormatProvider numberFormatProvider) {
    }
}
