/*
 * Base for view components that serve a result bean built from an optional Query descriptor. The
 * constructor builds the query, its class model and a ViewComponentServiceHelper. execute and
 * computeParameterValue both go through getResultBean, which caches one bean per request unless an
 * operation is running, and subclasses supply createResultBean.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.ViewComponentServiceHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import org.dom4j.Element;

public abstract class HybridComponentDataSourceService extends
		OperationDataSourceService implements CachedViewComponentService {

	protected final ViewComponentServiceHelper componentHelper;
	protected final ClassModel classModel;
	protected final Query query;

	protected HybridComponentDataSourceService(String id, RTXManager rtx,
			Element descr) throws RTXException {
		super(id, rtx, descr);
		this.query = createQuery((Element) descr.selectSingleNode("Query"));
		// Without a Query element, query and classModel both stay null.
		this.classModel = query != null ? domainModel.getClassModel(query
				.getDataBinding()) : null;
		this.componentHelper = createViewComponentServiceHelper();
	}

	protected ViewComponentServiceHelper createViewComponentServiceHelper()
			throws RTXException {
		ViewComponentServiceHelper helper = new ViewComponentServiceHelper(this);
		helper.setClassModel(classModel);
		// Only the exact text "true" switches this option on.
		helper.setUseFirstRowAsDefaultCurrent("true".equals(getDescriptor()
				.valueOf("UseFirstRowAsDefaultCurrent")));
		return helper;
	}

	protected Query getQuery(NavigationContext ctx) {
		// A request value under "<id>.maxResults" overrides the limit. With a query limit of 50
		// and a request value of 20, a ScrollableQuery copy limited to 20 is returned and the
		// shared query is left unchanged; otherwise the shared query itself is returned.
		int maxResultsValue = ctx.getInt(getId() + ".maxResults", query
				.getMaxResults(), Scope.REQUEST);
		if (maxResultsValue != query.getMaxResults()) {
			ScrollableQuery q = new ScrollableQuery(query);
			q.setMaxResults(maxResultsValue);
			return q;
		} else {
			return query;
		}
	}

	@Override
	public Object computeParameterValue(String paramName,
			NavigationContext navigationContext) throws RTXException {
		return componentHelper.computeParameterValue(
				getResultBean(navigationContext), paramName, navigationContext);
	}

	@Override
	public Object execute(NavigationContext navigationContext)
			throws RTXException {
		return getResultBean(navigationContext);
	}

	protected HybridComponentBean getResultBean(NavigationContext ctx)
			throws RTXException {
		// While an operation is running, the bean is built fresh on every call and the request
		// cache is neither read nor written.
		if (ctx.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
			return createResultBean(ctx);
		}
		// The cache key is "_" followed by the service id, stored in request scope.
		final String key = "_" + getId();
		HybridComponentBean componentBean = (HybridComponentBean) ctx.get(key,
				Scope.REQUEST);
		if (componentBean == null) {
			componentBean = createResultBean(ctx);
			ctx.set(key, componentBean, Scope.REQUEST);
		} else if (componentBean.getDataSize() == 0) {
			componentBean = createResultBean(ctx);
			ctx.set(key, componentBean, Scope.REQUEST);
		}
		return componentBean;
	}

	@Override
	public abstract HybridComponentBean createResultBean(NavigationContext ctx)
			throws RTXException;

}
