/*
 * Layers this service's own schema definitions over the application-wide service registered as
 * _xsd. The constructor collects every non-blank id attribute in the descriptor. Lookups by id use
 * the inherited local implementation when the id is in that set and otherwise delegate to the
 * shared service. Provider-id lookups also treat ids that start with the model id plus an
 * underscore as local. Listing providers returns the shared ones followed by the local ones.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.xsd.XsdPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class LocalXsdService extends XsdService {

    private final String modelIdPrefix;
    private final Set<String> localIds;
    private final XsdService xsdService;

    public LocalXsdService(String id, RTXManager rtx, Element descr)
        throws RTXException {
        super(id, rtx, descr);
        // For example, a model id m1 gives the prefix m1_, so a provider id m1_orders is resolved
        // locally.
        modelIdPrefix = new StringBuilder().append(
            getManager().getModelService().getModelId()).append('_').toString();
        Set<String> ids = new HashSet<String>();
        Iterator<?> i = descr.selectNodes(".//*").iterator();
        while (i.hasNext()) {
            String elementId = ((Element)i.next()).attributeValue("id");
            if (!StringUtils.isBlank(elementId)) {
                ids.add(elementId);
            }
        }
        localIds = Collections.unmodifiableSet(ids);
        xsdService = (XsdService) rtx.getApplication().getRuntimeManager()
            .getService("_xsd");
    }

    @Override
    public List<IXsdProvider> getXsdProviders() {
        // Copying keeps the shared service's list unchanged when local providers are appended
        // after the shared ones.
        List<IXsdProvider> xsdProviders = new ArrayList<IXsdProvider>(
            xsdService.getXsdProviders());
        xsdProviders.addAll(super.getXsdProviders());
        return Collections.unmodifiableList(xsdProviders);
    }
    
    @Override
    public IXsdProvider getXsdProviderById(String xsdId)
        throws RTXException {
        // A null id is not in the set, which holds no blanks, so it fails on startsWith.
        return localIds.contains(xsdId)||xsdId.startsWith(modelIdPrefix)
            ? super.getXsdProviderById(xsdId)
            : xsdService.getXsdProviderById(xsdId);
    }

    @Override
    public IXsdProvider getEntityXsdProviderById(String entityId) {
        return localIds.contains(entityId)
            ? super.getEntityXsdProviderById(entityId)
            : xsdService.getEntityXsdProviderById(entityId);
    }

    @Override
    public XmlSchemaObject getEntityXmlSchemaObject(String entityId) {
        return localIds.contains(entityId)
            ? super.getEntityXmlSchemaObject(entityId)
            : xsdService.getEntityXmlSchemaObject(entityId);
    }

    @Override
    public XsdPath getAttributeXmlSchemaElementPath(String attributeId) {
        return localIds.contains(attributeId)
            ? super.getAttributeXmlSchemaElementPath(attributeId)
            : xsdService.getAttributeXmlSchemaElementPath(attributeId);
    }

    @Override
    public XsdPath getRoleXmlSchemaElementPath(String roleId) {
        return localIds.contains(roleId)
            ? super.getRoleXmlSchemaElementPath(roleId)
            : xsdService.getRoleXmlSchemaElementPath(roleId);
    }

    @Override
    public String getMappingName(String id) {
        return localIds.contains(id)
            ? super.getMappingName(id)
            : xsdService.getMappingName(id);
    }
    
    /**
     * Empty override: the inherited dispose is not run, so this service releases nothing.
     */
    @Override
    public void dispose() {
    }
}
