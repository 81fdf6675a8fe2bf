// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.dao.MetaCategory: the kind of metadata read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
