// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.events.BeforeF7SelectEvent: sent before a base-data field opens its selection list; may be cancelled (custom filters are ignored).
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.form.CancelEvent;

public class BeforeF7SelectEvent extends CancelEvent {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
    }
}
