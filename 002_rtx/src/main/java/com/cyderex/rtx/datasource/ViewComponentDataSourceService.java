/*
 * Abstract base for data source services that back a view component. The constructor builds the
 * query and class model from the XML descriptor and then a helper bound to that class model.
 * execute and computeParameterValue both go through one result bean per request, cached in request
 * scope. Subclasses supply createResultBean. getQuery lets a request-scoped maxResults value
 * override the query's limit.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ViewComponentBean;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.ViewComponentServiceHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import org.dom4j.Element;

public abstract class ViewComponentDataSourceService extends ComponentDataSourceService implements CachedViewComponentService {
    
    
    protected final ViewComponentServiceHelper componentHelper;
    protected final ClassModel classModel;
    protected final Query query;

    
    
    protected ViewComponentDataSourceService(String id, RTXManager rtx, Element descr)
    throws RTXException {
        super(id, rtx, descr);
        // The query comes from the descriptor's "Query" child element through the superclass's
        // createQuery.
        this.query = createQuery((Element)descr.selectSingleNode("Query"));
        String classId = descr.valueOf("Class");
        // When a query exists, its data binding decides the class model and the "Class" element is
        // ignored.
        this.classModel = this.query != null ? this.domainModel.getClassModel(this.query.getDataBinding()) : this.domainModel.getClassModel(classId);
        // The helper is created last because it reads classModel. An override of this factory runs
        // before the subclass's own constructor body and field initializers.
        this.componentHelper = createViewComponentServiceHelper();
    }
    
    
    protected ViewComponentServiceHelper createViewComponentServiceHelper() throws RTXException {
        ViewComponentServiceHelper helper = new ViewComponentServiceHelper(this);
        helper.setClassModel(this.classModel);
        // Only the exact text "true" turns the option on; a missing element or any other value
        // leaves it off.
        helper.setUseFirstRowAsDefaultCurrent("true".equals(getDescriptor().valueOf("UseFirstRowAsDefaultCurrent")));
        return helper;
    }
    
    /**
     * Extracts a dynamic maxResults and applies it to the query
     * 
     * @param context
     *            active context.
     * @return copy of query with dynamic maxResults, or the query itself if
     *         maxResults is unchanged.
     */
    protected Query getQuery(NavigationContext context) {
        return getQuery(query, context);
    }
    
    /**
     * Applies dynamic maxResults to the query
     * 
     * @param query
     *            source query.
     * @param context
     *            active context.
     * @return copy of query with dynamic maxResults, or the query itself if
     *         maxResults is unchanged.
     */
    protected Query getQuery(Query query, NavigationContext context) {
        // The query's own limit is the default, so without "<id>.maxResults" the query comes back
        // unchanged. Example: with a limit of 50 and a request value of 20, a ScrollableQuery copy
        // limited to 20 is returned.
        int maxResultsValue = context.getInt(getId() + ".maxResults",
                query.getMaxResults(), Scope.REQUEST);
        if (maxResultsValue != query.getMaxResults()) {
            ScrollableQuery scrollableQuery = new ScrollableQuery(query);
            scrollableQuery.setMaxResults(maxResultsValue);
            return scrollableQuery;
        }
        return query;
    }

    
    @Override
    public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
        return componentHelper.computeParameterValue(getResultBean(context), outputParamName, context);
    }

    
    @Override
    public Object execute(NavigationContext context) throws RTXException {
        return getResultBean(context);
    }
    
    
    protected ViewComponentBean getResultBean(NavigationContext context) throws RTXException {
        // The cache key is '_' followed by the id, so id "list" uses "_list". A missing or empty
        // bean is rebuilt and stored again, so an empty result is recomputed on every call.
        ViewComponentBean bean = (ViewComponentBean)context.get('_'+getId(), Scope.REQUEST);
        if ( (bean == null) || (bean.getDataSize() == 0) ) {
            bean = createResultBean(context);
            context.set('_'+getId(), bean, Scope.REQUEST);
        }
        return bean; 
    }
    
    
    @Override
    abstract public ViewComponentBean createResultBean(NavigationContext context) throws RTXException;

}
