// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.SubEntryType: the row type of an entry.
package kd.bos.entity;

public class SubEntryType extends EntityType {
    public SubEntryType(String name, String table) {
        super(name, table);
    }
}
