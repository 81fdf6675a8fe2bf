// Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.list.ListDataProvider: pages the rows of a list's entity under its filters.
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String listEntity;
    private QFilter[] listFilters;
    private String listOrderBy;

    /** Stand-in: what the list view gives its provider before asking for data. */
    public void setListQuery(String entity, QFilter[] filters, String orderBy) {
        this.listEntity = entity;
        this.listFilters = filters;
        this.listOrderBy = orderBy;
    }

    /** The rows start .. start + limit - 1 of the list, as whole objects of its entity. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(listEntity), null);
        Arrays.stream(BusinessDataServiceHelper.load(listEntity, "*", listFilters, listOrderBy)).skip(start).limit(limit)
            .forEach(page::add);
        return page;
    }
}
