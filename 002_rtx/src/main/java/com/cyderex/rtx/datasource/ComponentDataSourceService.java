/*
 * Base for services that read from the data source named by the descriptor's DataSource child. The
 * constructor resolves the DataSourceModel once. getDataSource turns that model into a live
 * DataSource through DataSourceService, and the helpers build queries and query contexts and close
 * sessions.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.QueryContext;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.model.ModelService;

import org.dom4j.Element;

public abstract class ComponentDataSourceService extends AbstractService {

	protected final ModelService modelService;
	protected final DomainModel domainModel;
	protected final DataSourceModel dataSourceModel;
	
	protected ComponentDataSourceService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		modelService = rtx.getModelService();
		domainModel = modelService.getDomainModel();
		dataSourceModel = domainModel.getDataSourceModel(DescriptorHelper.getChildValue(descr, "DataSource", false, this));
	}
	
	protected QueryContext createQueryContext(NavigationContext context) throws RTXException {
		return new NavigationQueryContext(context);
	}
	
	protected DataSource getDataSource() throws RTXException {
		// With no data-source model there is no DataSource, and callers get null.
		if (dataSourceModel == null) {
			return null;
		}
		return DataSourceService.get(dataSourceModel, getManager()).getDataSource();		
	}
	
	protected void closeSession(DataSourceSession session) {
		if (session != null) {
			session.close();
		}
	}
	
	protected Query createQuery(Element queryDescr) {
		// A missing query descriptor gives a null query rather than an exception.
		if (queryDescr == null) {
			return null;
		}
		return QueryBuilder.configure(queryDescr).build();	
	}
	
	/**
	 * Treats null, the empty string and the "$$NULL$$" marker as empty. An array counts as empty
	 * when it has no elements or its single element is empty: {""} gives true, while {"", ""}
	 * gives false because an array never equals a string.
	 */
	protected boolean isNullOrEmptyObject(Object o) {
		if (o == null) {
			return true;
		} else if (o.getClass().isArray()) {
			Object [] oa = BeanHelper.asObjectArray(o);
			if (oa.length == 0) {
				return true;
			} else if (oa.length == 1) {
				return isNullOrEmptyObject(oa[0]);
			}
		}
		if ("".equals(o) || "$$NULL$$".equals(o)) {
			return true;
		} else {
			return false;
		}
	}
		
}
