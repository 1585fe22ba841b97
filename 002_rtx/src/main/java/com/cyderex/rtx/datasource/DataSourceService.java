/*
 * Base for services that expose a DataSource, with static lookups that map a data-source id or
 * model to the service registered under that id. Every overload ends in get(DataSourceModel,
 * RTXManager), which picks the service class from the model type.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSource;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.PojoDataSourceModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.core.AbstractService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class DataSourceService extends AbstractService implements UncollectableService {
	
	protected final DomainModel domainModel;
	
	public DataSourceService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		domainModel = rtx.getModelService().getDomainModel();
	}

	public abstract DataSource getDataSource();

	@SuppressWarnings("unchecked")
	public static <T extends DataSourceService> T get(String dataSourceId, Service service) throws RTXException {
		return (T) get(dataSourceId, service.getManager());
	}

	@SuppressWarnings("unchecked")
	public static <T extends DataSourceService> T get(String dataSourceId, RTXManager rtx) throws RTXException {
		// Blank ids (null, empty or whitespace) give null instead of an exception.
		if (StringUtils.isBlank(dataSourceId)) {
			return null;
		}
		return (T) get(rtx.getModelService().getDomainModel().getDataSourceModel(dataSourceId), rtx);
	}

	@SuppressWarnings("unchecked")
	public static <T extends DataSourceService> T get(DataSourceModel dataSourceModel, Service service) throws RTXException {
		return (T) get(dataSourceModel, service.getManager());
	}

	@SuppressWarnings("unchecked")
	public static <T extends DataSourceService> T get(DataSourceModel dataSourceModel, RTXManager rtx) throws RTXException {
		if (dataSourceModel == null) {
			return null;
		}
		// Database models map to HibernateService and POJO models map to PojoService, both fetched
		// by the model's id; any other model type throws RTXException.
		if (dataSourceModel instanceof DatabaseDataSourceModel) {
			return (T) rtx.getService(dataSourceModel.getId(), HibernateService.class);
		} else if (dataSourceModel instanceof PojoDataSourceModel) {
			return (T) rtx.getService(dataSourceModel.getId(), PojoService.class);
		} else {
			throw new RTXException("Unupported data-source type " + dataSourceModel);
		}
	}

}
