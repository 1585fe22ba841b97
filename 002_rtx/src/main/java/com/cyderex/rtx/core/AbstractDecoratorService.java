/*
 * Base for decorator services that read their settings once from an XML descriptor in the
 * constructor and then serve them through read-only getters. Subclasses supply a group tag name
 * and an entry tag name, and together these form the path of the parameter elements that are
 * scanned. Each parameter name goes into the overall container set. It also goes into a
 * per-component set when it carries a component attribute, and into one or more form-preserve
 * groups when it is marked preservedByForm. All collections are wrapped unmodifiable before the
 * constructor returns.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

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

public abstract class AbstractDecoratorService extends AbstractService implements DecoratorService {
    
    private String modelName;
    private String[] urlFragments;
    private String parentModuleId;
    private List<String> navAncestorIds;
    private boolean linkIdRequired;
    private Set<String> containerParamNames;
    private Map<String, Set<String>> parametersByComponentMap;
    private List<Set<String>> preservedByFormsParameterGroups;

    public AbstractDecoratorService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        this.modelName=DescriptorHelper.getChildValue(descr, "ModelName", false, this);
        String urlFragment=DescriptorHelper.getChildValue(descr, "URLFragment", false, this);
        // A blank or absent URLFragment leaves urlFragments null; otherwise the value is split on
        // spaces, so "a b" yields two fragments.
        if(!StringUtils.isBlank(urlFragment))
            urlFragments=StringUtils.split(urlFragment, " ");
        this.parentModuleId=DescriptorHelper.getChildValue(descr, "ParentModule", false, this);
        // defaultString turns a missing value into an empty string, which splits into an empty
        // list rather than null; "m1|m2" gives two ancestor ids.
        this.navAncestorIds=Arrays.asList(StringUtils.split(StringUtils.defaultString(DescriptorHelper.getChildValue(descr,
                "NavigationAncestors", false, this)), '|'));
        this.navAncestorIds=Collections.unmodifiableList(this.navAncestorIds);
        // Only the exact text "true" sets the flag; any other value, or a missing element, leaves
        // it false.
        this.linkIdRequired="true".equals(DescriptorHelper.getChildValue(descr, "LinkIdRequired", false, this));
        
        containerParamNames=new HashSet<String>();
        parametersByComponentMap=new HashMap<String, Set<String>>();
        Map<String, Set<String>> preservedByFormParametersByGroup=new HashMap<String, Set<String>>();
        // The abstract tag-name methods are called from this constructor, so subclass
        // implementations run before the subclass's own fields are assigned.
        for(Iterator<?> iter=descr.selectNodes(getContainerGroupTagName()+"/"+getContainerTagName()).iterator(); iter.hasNext();) {
            Element param=(Element)iter.next();
            String name=param.getText();
            containerParamNames.add(name);
            String component=param.attributeValue("component");
            if(!StringUtils.isBlank(component)) {
                Set<String> componentParams=parametersByComponentMap.get(component);
                if(componentParams==null) {
                    parametersByComponentMap.put(component, componentParams=new HashSet<String>());
                }
                componentParams.add(name);
            }
            if("true".equals(param.attributeValue("preservedByForm"))) {
                // Without formPreserveGroup the parameter forms a group named after itself. With
                // "g1|g2" it is added to both g1 and g2, so one name can sit in several groups.
                String[] groupNames=StringUtils.split(StringUtils.defaultIfEmpty(param.attributeValue("formPreserveGroup"), name), "|");
                for(int i=0; i<groupNames.length; i++) {
                    String groupName=groupNames[i];
                    Set<String> groupParams=preservedByFormParametersByGroup.get(groupName);
                    if(groupParams==null) {
                        preservedByFormParametersByGroup.put(groupName, groupParams=new HashSet<String>());
                    }
                    groupParams.add(name);
                }
            }
        }
        
        // Names in the pipe-separated Params text are interned and added only to the overall set,
        // never to a component set.
        String[] tokens = StringUtils.split(descr.valueOf(getContainerGroupTagName() + "/Params"), "|");
        for (int i=0; i<tokens.length; ++i) {
            String name = rtx.getApplication().getStringCache().getInternedString(tokens[i]);
            containerParamNames.add(name);
        }
        
        this.containerParamNames=Collections.unmodifiableSet(containerParamNames);
        for(Iterator<Map.Entry<String, Set<String>>> iter=parametersByComponentMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Set<String>> entry=iter.next();
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        this.parametersByComponentMap=Collections.unmodifiableMap(parametersByComponentMap);
        
        // The group list built below follows HashMap iteration order, so callers cannot rely on
        // the order of the groups.
        for(Iterator<Map.Entry<String, Set<String>>> iter=preservedByFormParametersByGroup.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Set<String>> entry=iter.next();
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        this.preservedByFormsParameterGroups=
                Collections.unmodifiableList(new ArrayList<Set<String>>(preservedByFormParametersByGroup.values()));
    }
    
    @Override
    public String getModelName() {
        return modelName;
    }
    
    @Override
    public String[] getURLFragments() {
        return  urlFragments;
    }
    
    @Override
    public String getParentModuleId() {
        return parentModuleId;
    }
    
    @Override
    public List<String> getNavigationAncestorIds() {
        return navAncestorIds;
    }

    protected abstract String getContainerGroupTagName();

    protected abstract String getContainerTagName();
    
    @Override
    public boolean isLinkIdRequired() {
        return linkIdRequired;
    }
    
    @Override
    public Set<String> getContainerParameterNames() {
        return containerParamNames;
    }
    
    /**
     * The navigation context is not consulted here; the fixed set read from the descriptor is
     * returned.
     */
    @Override
    public Set<String> getContainerParameterNames(NavigationContext context) throws RTXException {
        return getContainerParameterNames();
    }
    
    @Override
    public Set<String> getContainerParameterNames(String groupId) {
        // An unknown component id yields an empty set, never null.
        Set<String> set=parametersByComponentMap.get(groupId);
        return set!=null ? set : Collections.<String>emptySet();
    }
    
    @Override
    public List<Set<String>> getPreservedByFormsParameterGroups() {
        return preservedByFormsParameterGroups;
    }
}
