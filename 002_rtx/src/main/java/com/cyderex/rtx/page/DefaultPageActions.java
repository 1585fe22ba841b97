/*
 * Parses a PageActions element into the page actions it declares: lists of page ids to close,
 * whether those closes are prepare closes, an optional page to open and optional window
 * parameters. All results are fixed at construction and returned as unmodifiable collections or
 * null.
 */
package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class DefaultPageActions implements PageActions {

	/* List of list of pages ids closed by the page */
	private final List<List<String>> closedPagesLists;

	/* Specify if the close actions are 'prepare' close actions */
	private final boolean closedPagePrepare;

	/* Page id of the target page of an Open action */
	private final String openedPage;

	/* Window params for a custom size Open action */
	private final Map<String, String> windowParams;
	
	/**
	 * Initialize the pages actions.
	 * 
	 * @param elem
	 *            The PageActions element.
	 */
	public DefaultPageActions(Element elem, Service service) throws RTXException {
		if(elem == null)
		    throw new NullPointerException("elem");

		/* Process the Close actions */
		List<List<String>> closedPagesLists = new ArrayList<List<String>>();
		boolean preapreFound = false;
		boolean nonPrepareFound = false;
		// Each PrepareClose or Close child adds one inner list, so two Close elements yield two
		// lists rather than one merged list.
		for (Iterator iter = elem.selectNodes("PrepareClose|Close").iterator(); iter.hasNext();) {
			Element closeAction = (Element) iter.next();
			if ("PrepareClose".equals(closeAction.getName())) {
				preapreFound = true;
			}
			else {
				nonPrepareFound = true;
			}
			// An absent pages attribute makes split return null, which becomes an empty list;
			// "p1|p2" gives [p1, p2].
			String[] ids = StringUtils.split(closeAction.attributeValue("pages"), "|");
			if (ids == null)
				ids = new String[0];
			closedPagesLists.add(Collections.unmodifiableList(Arrays.asList(ids)));
		}
		// Mixing the two kinds is rejected, so closedPagePrepare describes every close action.
		// With no close actions it stays false.
		if(preapreFound && nonPrepareFound)
			throw new RTXException("Found both 'prepare' and 'non-prepare' close actions");
		this.closedPagesLists = Collections.unmodifiableList(closedPagesLists);
		this.closedPagePrepare = preapreFound;

		/* Process the Open action */
		Element openAction = DescriptorHelper.getChild(elem, "Open", false, (RTXService) service);
		// When no Open child is returned, openedPage is null, and toString and callers of
		// getOpenedPage must handle that.
		if (openAction != null) {
			this.openedPage = DescriptorHelper.getAttribute(openAction, "page", false, (RTXService) service);
		}
		else {
			this.openedPage = null;
		}
		
		/* Process the window configuration */
		Element windowConfigurationElem = DescriptorHelper.getChild(elem, "WindowConfiguration", false, (RTXService) service);
		if(windowConfigurationElem != null) {
			Map<String, String> windowParams = new HashMap<String, String>();
			// Every attribute of WindowConfiguration is copied as a name-to-value entry. The
			// element with no attributes gives an empty map, while no element at all gives null.
			for (Iterator attrIter = windowConfigurationElem.attributeIterator(); attrIter.hasNext();) {
				Attribute attr = (Attribute) attrIter.next();
				windowParams.put(attr.getName(), attr.getValue());
			}
			this.windowParams = Collections.unmodifiableMap(windowParams);
		} else
			this.windowParams = null;
	}


    /**
     * Returns the unmodifiable list of unmodifiable lists built in the constructor, under a raw
     * type.
     */
    public List getClosedPagesLists() {
        return closedPagesLists;
    }
    
    public boolean isClosedPagePrepare() {
    	return closedPagePrepare;
    }

    public String getOpenedPage() {
        return openedPage;
    }

    public Map getWindowParams() {
        return windowParams;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        // With no actions at all this prints "Close:[]", because closedPagePrepare is then false.
        if(closedPagePrepare)
        	buffer.append("PrepareClose:");
        else
        	buffer.append("Close:");
        buffer.append(closedPagesLists);
        
        if(openedPage != null) {
        	buffer.append(",Open:");
        	buffer.append(openedPage);
        }
        if(windowParams != null) {
            buffer.append(",WindowParams:");
            buffer.append(windowParams);
        }
        return buffer.toString();
    }
}
