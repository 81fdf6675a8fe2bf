// Stand-in internal: the data model of a form view: its data entity, entry rows, and the change events it sends to the plug-ins.
package kd.bos.standin.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Conv;
import kd.bos.standin.Meta;

public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int initLevel;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** field defaults ("default" in the form or entity file) of the header (key "") and of each entry */
    private final Map<String, Map<String, Object>> defaults = new HashMap<>();
    /** entries a new data entity starts with rows in ("defaultRows") */
    private final Map<String, Integer> defaultRows = new HashMap<>();

    FormModel(FormView view, MainEntityType type, JSONObject form) {
        this.view = view;
        this.type = type;
        for (JSONObject src : new JSONObject[] {form, type == null ? null : Meta.entity(type.getName())}) {
            readDefaults("", src);
            for (JSONObject e : Meta.list(src, "entries")) {
                readDefaults(e.getString("key"), e);
                if (e.containsKey("defaultRows")) {
                    defaultRows.put(e.getString("key"), e.getInteger("defaultRows"));
                }
            }
        }
    }

    public MainEntityType getType() {
        return type;
    }

    /** A new data entity, with field defaults and default entry rows. */
    void create() {
        data = type == null ? null : new DynamicObject(type);
        if (data != null) {
            defaults.getOrDefault("", Map.of()).forEach(data::set);
            defaultRows.forEach(this::batchCreateNewEntryRow);
        }
        changed = false;
    }

    /** The stored data entity with this pk (a new one if it is gone). */
    void load(Object pk) {
        data = BusinessDataServiceHelper.loadSingle(Conv.to(pk, type.getPrimaryKey().getPropertyType()), type.getName());
        if (data == null) {
            data = new DynamicObject(type);
        }
        changed = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Sets a field of the header or of an entry row (row -1: the entry's current row); a change fires propertyChanged. */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        if (Objects.equals(id(old), id(now))) {
            return;
        }
        changed = true;
        if (initLevel == 0) {
            IDataEntityProperty prop = owner.getDataEntityType().getProperty(key);
            int index = owner == data ? 0 : getEntryEntity(entryOf(key).getName()).indexOf(owner);
            PropertyChangedArgs e = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(index, now)});
            view.fire(AbstractFormPlugin.class, p -> p.propertyChanged(e));
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            defaults.getOrDefault(entryKey, Map.of()).forEach(row::set);
            added[i] = rows.size() - 1;
        }
        changed |= count > 0;
        return added;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] added = batchCreateNewEntryRow(entryKey, setter.getCount());
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < added.length; i++) {
            for (String field : setter.getFields()) {
                rows.get(added[i]).set(field, setter.getValue(field, i));
            }
        }
        return added;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    /** Deletes entry rows; beforeDeleteRow may cancel (both row events are skipped inside beginInit/endInit). */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp prop = (EntryProp) type.getProperty(entryKey);
        if (initLevel == 0) {
            BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(this, prop, rows);
            view.fire(AbstractFormPlugin.class, p -> p.beforeDeleteRow(e));
            if (e.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        Arrays.stream(rows).boxed().sorted((a, b) -> b - a).filter(r -> r < coll.size()).forEach(r -> coll.remove((int) r));
        for (int i = 0; i < coll.size(); i++) {
            coll.get(i).set("seq", i + 1);
        }
        changed = true;
        if (initLevel == 0) {
            AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(this);
            view.fire(AbstractFormPlugin.class, p -> p.afterDeleteRow(e));
        }
    }

    /** The rows of an entry; an empty collection for a key that is no entry of the model. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (data == null || !(data.getDataEntityType().getProperty(entryKey) instanceof EntryProp)) {
            return new DynamicObjectCollection(null, null);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /** The property of a header or entry field, or null. */
    public IDataEntityProperty property(String key) {
        EntryProp entry = entryOf(key);
        return type == null ? null : entry == null ? type.getProperty(key) : entry.getItemType().getProperty(key);
    }

    /** The entry that holds this field, or null for a header field. */
    public EntryProp entryOf(String key) {
        if (type == null || type.getProperty(key) != null) {
            return null;
        }
        return type.getProperties().stream().filter(p -> p instanceof EntryProp).map(p -> (EntryProp) p)
            .filter(p -> p.getItemType().getProperty(key) != null).findFirst().orElse(null);
    }

    private DynamicObject owner(String key, int row) {
        EntryProp entry = entryOf(key);
        if (data == null || entry == null) {
            return data;
        }
        return getEntryRowEntity(entry.getName(), row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row);
    }

    private void readDefaults(String entryKey, JSONObject src) {
        for (JSONObject f : Meta.list(src, "fields")) {
            if (f.containsKey("default")) {
                defaults.computeIfAbsent(entryKey, k -> new HashMap<>()).put(f.getString("key"), f.get("default"));
            }
        }
    }

    private static Object id(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
