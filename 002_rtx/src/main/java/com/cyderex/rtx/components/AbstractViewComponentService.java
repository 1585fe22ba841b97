package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.beans.ViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * An abstract service for a view component. You must override the {@link CachedViewComponentService#createResultBean(NavigationContext)} method.
 *
 */
public abstract class AbstractViewComponentService extends AbstractService implements CachedViewComponentService {

	protected AbstractViewComponentService(String id, RTXManager rtx, Element descr) {
		super(id, rtx, descr);
	}

	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {
		ViewComponentBean bean = getResultBean(context);
        // An empty bean yields null for every output parameter instead of a bean property lookup.
        if (bean.getDataSize() > 0) {
        	return BeanHelper.getBeanProperty(bean, outputParamName, this);
        }
		return null;
	}

	public Object execute(NavigationContext context) throws RTXException {
		return getResultBean(context);
	}

	/**
	 * Returns the result bean, taking care of caching it in the request context. If no cached value exists the bean is generated invoking {@link CachedViewComponentService#createResultBean(NavigationContext)} method. 
	 * @param context
	 * @return
	 * @throws RTXException
	 */
	protected ViewComponentBean getResultBean(NavigationContext context) throws RTXException {
		
		// Inside an operation the bean is rebuilt on every call and never stored in the request,
		// so the operation always sees freshly computed data.
		if(context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
			return createResultBean(context);
		} else {
			// The request key is an underscore plus the service id, e.g. id "vc1" gives "_vc1".
			ViewComponentBean bean = (ViewComponentBean) context.get(String.valueOf('_') + getId(), Scope.REQUEST);
			// A stored bean with data size 0 counts as missing, so empty results are recomputed
			// and stored again on each call.
			if(bean == null || bean.getDataSize() == 0) {
				bean = createResultBean(context);
				context.set(String.valueOf('_') + getId(), bean, Scope.REQUEST);
			}
			return bean;
		}
		
	}

	/**
	 * Returns a {@link ViewComponentBean} containing the result of the view component execution.
	 *
	 * @param context
	 * @return
	 * @throws RTXException
	 */
	public abstract ViewComponentBean createResultBean(NavigationContext context) throws RTXException; 
}
