package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXParameterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Reads the model name, URL fragments, navigation ancestors and container parameter declarations
 * from the descriptor. All collections are made read-only once built.
 */
public abstract class AbstractParameterService extends AbstractService
											   implements RTXParameterService
{
	/**
	 * Name of the model used by this service.
	 */
	private String modelName;

	/**
	 * URL fragments of this service.
	 */
	private String[] urlFragments;

	/**
	 * ID of parent module
	 */
	private String parentModuleId;

	/**
	 * List of navigation ancestors ID
	 */
	private List navAncestorIds;
	
	/**
	 * Indicates whether a link id is required.
	 */
	private boolean linkIdRequired;

	/**
	 * Set of external parameter names
	 */	
	private Set containerParamNames;

	/**
	 * Map of containerParams keyed by unit
	 */
	private Map parametersByUnitMap;

	/**
	 * List of groups of container parameter names that are preserved by forms
	 */
	private List preservedByFormsParameterGroups;

	/**
	 * Set of confidential external parameter names
	 */
	private Set confidentialParamNames;
	

	/**
	 * Creates an instance of AbstractParameterService.
	 * @param id The id of this object.
	 * @param mgr The RTXManager to use for this object.
	 * @param descr The descriptor of this object.
	 */
	public AbstractParameterService(String id, RTXManager mgr, Element descr)
		throws RTXException
	{
		super(id, mgr, descr);
		
		// Retrieve model to use
		modelName =
			DescriptorHelper.getChildValue(
				descr,
				"ModelName",
				false,
				this);

		// Retrieve url fragment to use
		String urlFragment = DescriptorHelper.getChildValue(descr, "URLFragment", false, this);
		// A blank fragment leaves the array null rather than empty. Several fragments are
		// separated by spaces.
		if(!StringUtils.isBlank(urlFragment))
			this.urlFragments = StringUtils.split(urlFragment, " ");

		// Retrieve parent module id
		parentModuleId= DescriptorHelper.getChildValue(
							descr,
							"ParentModule",
							false,
							this);
							
		// A missing value becomes "", which splits to an empty list rather than null. "a|b" gives
		// [a, b], and empty tokens such as those in "a||b" are dropped.
		navAncestorIds= Arrays.asList(StringUtils.split(
						StringUtils.defaultString(
							DescriptorHelper.getChildValue(
								descr,
								"NavigationAncestors",
								false,
								this)),
						'|'));
		navAncestorIds= Collections.unmodifiableList(navAncestorIds);
		
		// Only the exact text "true" enables this.
		linkIdRequired= "true".equals(
							DescriptorHelper.getChildValue(
								descr,
								"LinkIdRequired",
								false,
								this));

		containerParamNames = new HashSet();
		parametersByUnitMap = new HashMap();
		confidentialParamNames = new HashSet();

		Map preservedByFormParametersByGroup = new HashMap();

		Iterator iter = descr.selectNodes(
										getContainerGroupTagName()
										+ "/"
										+ getContainerTagName())
									.iterator();
		while(iter.hasNext())
		{
			Element param = (Element)iter.next();
			
			// Add containing group parameter
			String name = param.getText();
			containerParamNames.add(name);

			// Add container param to the parametersByUnitMap
			String unit = param.attributeValue("unit");
			// A parameter without a unit attribute is listed only among the container names.
			if(!StringUtils.isBlank(unit))
			{
				Set unitParams = (Set)parametersByUnitMap.get(unit);
				if(unitParams == null)
					parametersByUnitMap.put(unit, unitParams = new HashSet());
				unitParams.add(name);
			}

			// Add container param to the preservedByFormParameters
			if("true".equals(param.attributeValue("preservedByForm")))
			{
				// The group defaults to the parameter's own name. "g1|g2" puts the parameter into
				// both groups.
				String[] groupNames =
					StringUtils.split(
						StringUtils.defaultIfEmpty(
							param.attributeValue("formPreserveGroup"), name),
						"|");
				for(int i = 0; i < groupNames.length; i++)
				{
					String groupName = groupNames[i];
					Set groupParams =
						(Set)preservedByFormParametersByGroup.get(groupName);
					if(groupParams == null)
						preservedByFormParametersByGroup.put(
								groupName,
								groupParams = new HashSet());
					groupParams.add(name);
				}
			}
			
			// Add container param to the confidentialParameters
			if("true".equals(param.attributeValue("confidential")))
				confidentialParamNames.add(name);
		}
		
		// Add the parameters without indication of unit or
		// confidential mode
		String[] paramsTokens = 
			StringUtils.split(
				descr.valueOf(getContainerGroupTagName() + "/Params"), "|");
		for(int i = 0; i < paramsTokens.length; i++)
		{
			// Make sure we interned name, so that it can be quickly compared
			// with the other interned names.
			String name = mgr.getApplication().getStringCache().getInternedString(paramsTokens[i]);
			containerParamNames.add(name);	
		}
		
		// Add the confidential parameters without indication of unit
		String[] confidentialParamsTokens =
					StringUtils.split(
						descr.valueOf(getContainerGroupTagName()
									  + "/ConfidentialParams"), "|");
		for(int i = 0; i < confidentialParamsTokens.length; i++)
		{
			// Make sure we interned name, so that it can be quickly compared
			// with the other interned names.
			String name = mgr.getApplication().getStringCache().getInternedString(confidentialParamsTokens[i]);
			confidentialParamNames.add(name);
		}
		
		// Wrapping happens only after every source has added its names.
		containerParamNames = Collections.unmodifiableSet(containerParamNames);
		confidentialParamNames=
			Collections.unmodifiableSet(confidentialParamNames);

		iter= parametersByUnitMap.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			// Replacing an entry's value is not a structural change, so it is allowed during
			// iteration.
			entry.setValue(
				Collections.unmodifiableSet(
					(Set)entry.getValue()));
		}
		parametersByUnitMap=
			Collections.unmodifiableMap(parametersByUnitMap);

		iter = preservedByFormParametersByGroup.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			entry.setValue(
				Collections.unmodifiableSet(
					(Set)entry.getValue()));
		}

		// Group names are dropped and only the sets are kept. Their order follows HashMap
		// iteration.
		preservedByFormsParameterGroups = Collections.unmodifiableList(
			new ArrayList(preservedByFormParametersByGroup.values()));
	}


	/**
	 * @see com.cyderex.rtx.RTXParameterService#getModelName()
	 */
	public String getModelName()
	{
		return modelName;
	}

	/**
	 * @see com.cyderex.rtx.RTXUnitService#getURLFragments()
	 */
	public String[] getURLFragments()
	{
		return urlFragments;
	}
	
	/**
	 * @see com.cyderex.rtx.RTXUnitService#getParentModuleId()
	 */
	public String getParentModuleId()
	{
		return parentModuleId;
	}

	/**
	 * @see com.cyderex.rtx.RTXUnitService#getNavigationAncestorIds()
	 */
	public List getNavigationAncestorIds()
	{
		return navAncestorIds;
	}

	/**
	 * @return The name of the container group element in the descriptor.
	 */
	protected abstract String getContainerGroupTagName();

	/**
	 * @return The name of the container element in the descriptor.
	 */
	protected abstract String getContainerTagName();
	
	/**
	 * @see com.cyderex.rtx.RTXParameterService#isLinkIdRequired()
	 */
	public boolean isLinkIdRequired()
	{
		return linkIdRequired;
	}
	
	/**
	 * @see com.cyderex.rtx.RTXParameterService#getContainerParameterNames()
	 */
	public Set getContainerParameterNames()
	{
		return containerParamNames;
	}

	/**
	 * @see com.cyderex.rtx.RTXParameterService#getContainerParameterNames(Map)
	 */
	public Set getContainerParameterNames(Map localContext)
	throws RTXException
	{
		// The local context is ignored and the fixed set is returned.
		return getContainerParameterNames();
	}

	/**
	 * @see com.cyderex.rtx.RTXParameterService#getContainerParameterNames(String)
	 */
	public Set getContainerParameterNames(String unitId)
	{
		Set set = (Set)parametersByUnitMap.get(unitId);
		// An unknown unit gives an empty immutable set, never null.
		return set != null ? set : Collections.EMPTY_SET;
	}
	
	/**
	 * @see com.cyderex.rtx.RTXParameterService#getConfidentialParameterNames()
	 */
	public Set getConfidentialParameterNames()
	{
		return confidentialParamNames;
	}

	/**
	 * @see com.cyderex.rtx.RTXParameterService#getPreservedByFormsParameterGroups()
	 */
	public List getPreservedByFormsParameterGroups()
	{
		return preservedByFormsParameterGroups;
	}

	/**
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose()
	{
		//Default implementation: does nothing.
	}
	
	/**
	 * 
	 * @see com.cyderex.rtx.core.AbstractService#getLogQualifier()
	 */
	protected String getLogQualifier()
	{
		return super.getLogQualifier() + "[" + this.getId() + "]";
	}

}
