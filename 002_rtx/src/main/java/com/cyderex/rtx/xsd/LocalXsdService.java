/*
 * Extends the XSD service with a local layer that falls back to the shared service registered as
 * _xsd in the application's runtime manager. An id counts as local when some element under the
 * descriptor carries it as its id attribute. Local ids go to the superclass, and all others go to
 * the shared service.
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

	private final Set<String> localIds;
	private final XsdService xsdService;
	/**
	 * Set right after the superclass constructor returns, before the rest of this constructor; for
	 * model id m1 it is m1_, so an id like m1_orders gets its provider locally even when not
	 * listed.
	 */
	private final String modelIdPrefix = this.getManager().getModelService().getModelId() + "_";

	public LocalXsdService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		Set<String> temp = new HashSet<String>();
		for (Iterator<?> iterator = descr.selectNodes(".//*").iterator(); iterator.hasNext();) {
			String elementId = ((Element) iterator.next()).attributeValue("id");
			if (!StringUtils.isBlank(elementId)) {
				temp.add(elementId);
			}
		}
		this.localIds = Collections.unmodifiableSet(temp);
		this.xsdService = (XsdService) rtx.getApplication().getRuntimeManager().getService("_xsd");
	}
	
	public List<XsdProvider> getXsdProviders() {
		// Shared providers come first, then local ones, in a new list that cannot be modified.
		List<XsdProvider> temp = new ArrayList<XsdProvider>(this.xsdService.getXsdProviders());
		temp.addAll(super.getXsdProviders());
		return Collections.unmodifiableList(temp);
	}

	public XsdProvider getXsdProviderById(String id) throws RTXException {
		if (!this.localIds.contains(id) && !id.startsWith(this.modelIdPrefix)) {
			return this.xsdService.getXsdProviderById(id);
		}
		return super.getXsdProviderById(id);
	}

	/**
	 * Unlike getXsdProviderById, this lookup and the ones after it check only the listed local
	 * ids, not the model prefix.
	 */
	public XsdProvider getClassXsdProviderById(String classId) {
		return this.localIds.contains(classId) ? super.getClassXsdProviderById(classId) : this.xsdService.getClassXsdProviderById(classId);
	}

	public XmlSchemaObject getClassXmlSchemaObject(String classId) {
		return this.localIds.contains(classId) ? super.getClassXmlSchemaObject(classId) : this.xsdService.getClassXmlSchemaObject(classId);
	}

	public XsdPath getAttributeXsdPath(String attrId) {
		return this.localIds.contains(attrId) ? super.getAttributeXsdPath(attrId) : this.xsdService.getAttributeXsdPath(attrId);
	}

	public XsdPath getAssociationRoleXsdPath(String roleId) {
		return this.localIds.contains(roleId) ? super.getAssociationRoleXsdPath(roleId) : this.xsdService.getAssociationRoleXsdPath(roleId);
	}

	public String getMappingName(String fieldId) {
		return this.localIds.contains(fieldId) ? super.getMappingName(fieldId) : this.xsdService.getMappingName(fieldId);
	}

}
