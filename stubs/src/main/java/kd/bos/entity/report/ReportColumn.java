// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.report.ReportColumn: a field column of a report (only its field key is kept).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;

    public void setCaption(LocaleString caption) {
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
    }

    public void setWidth(LocaleString width) {
    }
}
