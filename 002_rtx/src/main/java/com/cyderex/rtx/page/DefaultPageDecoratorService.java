/*
 * Specializes AbstractDecoratorService for pages by naming the descriptor tags it uses: PageParams
 * for the group and PageParam for each entry. All other behaviour is inherited.
 */
package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractDecoratorService;

import org.dom4j.Element;

public class DefaultPageDecoratorService extends AbstractDecoratorService {

	public DefaultPageDecoratorService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}
	
	@Override
	public String getContainerGroupTagName() {
		return "PageParams";
	}
	
	@Override
	protected String getContainerTagName() {
		return "PageParam";
	}
}
