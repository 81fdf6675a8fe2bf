// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.DynamicObject: property values of one entity or entry row.
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Conv;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Object[] values;
    private Object parent;
    /** a reference known by its id only: the rest is read from the database when first asked */
    private boolean pending;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty p : type.getProperties()) {
            values[((DynamicProperty) p).getOrdinal()] = p instanceof EntryProp
                    ? new DynamicObjectCollection(((EntryProp) p).getItemType(), this) : Conv.defaultOf(p.getPropertyType());
        }
    }

    /** A reference to the stored object with this id; its values are loaded when first read. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set(type.getPrimaryKey(), pk);
        pending = true;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : values[pk.getOrdinal()];
    }

    public Object get(int ordinal) {
        load(ordinal);
        return values[ordinal];
    }

    public Object get(IDataEntityProperty p) {
        return get(((DynamicProperty) p).getOrdinal());
    }

    /** A property value; dotted names go through base-data references, "x_id" gives the id of reference x. */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object ref = get(refProperty(name));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        set(p != null ? p : refProperty(name), value);
    }

    /** Base-data values may be given as a DynamicObject or as the referenced id. */
    public void set(IDataEntityProperty p, Object value) {
        int ordinal = ((DynamicProperty) p).getOrdinal();
        load(ordinal);
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
            Object pk = ref == null ? value : Conv.to(value, ref.getPrimaryKey().getPropertyType());
            value = ref == null ? value : Conv.isEmptyId(pk) ? null : new DynamicObject(ref, pk);
        } else if (p instanceof DynamicLocaleProperty && value != null && !(value instanceof LocaleString)) {
            value = value instanceof java.util.Map ? LocaleString.fromMap((java.util.Map<String, String>) value) : new LocaleString(value.toString());
        } else if (!(p instanceof EntryProp) && !(p instanceof DynamicComplexProperty)) {
            value = Conv.to(value, p.getPropertyType());
        }
        values[ordinal] = value;
    }

    public String getString(String name) {
        return (String) Conv.to(get(name), String.class);
    }

    public long getLong(String name) {
        Object v = Conv.to(get(name), Long.class);
        return v == null ? 0L : (Long) v;
    }

    public int getInt(String name) {
        Object v = Conv.to(get(name), Integer.class);
        return v == null ? 0 : (Integer) v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Conv.to(get(name), Boolean.class));
    }

    public Date getDate(String name) {
        return (Date) Conv.to(get(name), Date.class);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }

    private void load(int ordinal) {
        if (pending && ordinal != type.getPrimaryKey().getOrdinal()) {
            pending = false;
            Store.fill(this);
        }
    }

    private DynamicProperty refProperty(String name) {
        DynamicProperty p = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (p instanceof DynamicComplexProperty) {
            return p;
        }
        throw Meta.noProperty(type.getName(), name);
    }
}
