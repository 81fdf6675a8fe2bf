// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.Control: a control of a form view (key, listeners, recorded client state).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.standin.form.FormView;

public class Control {
    private String key;
    private FormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = (FormView) view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** Stand-in: registers a listener of this control (once). */
    public void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Stand-in: calls every listener of the given type. */
    public <T> void fire(Class<T> type, Consumer<T> call) {
        FormView.fire(listeners, type, call);
    }

    /** Stand-in: records what the plug-in told the client about this control. */
    protected void setState(String name, Object value) {
        view.state(key).put(name, value);
    }
}
