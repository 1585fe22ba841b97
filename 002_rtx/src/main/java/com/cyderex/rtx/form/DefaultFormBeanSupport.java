package com.cyderex.rtx.form;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * An implementation of FormBeanSupport.
 */
public class DefaultFormBeanSupport implements FormBeanSupport {

  /** The form bean properties. **/
  private final List<FormBeanProperty> properties;

  /**
   * Parses the Property children of the given descriptor and fills the
   * internal data structures.
   * @param service The service used to read the descriptor.
   * @param descr The descriptor.
   * @throws RTXException In case of exception.
   */
  public DefaultFormBeanSupport(Service service, Element descr)
      throws RTXException {
    // Only direct Property children are read here. Deeper levels are parsed recursively by each
    // DefaultFormBeanProperty.
    List<Element> propDescrList = DescriptorHelper.getChildren(descr,
        "Property", false, (RTXService) service);
    if (!propDescrList.isEmpty()) {
      List<FormBeanProperty> temp = new ArrayList<FormBeanProperty>();
      for (Element propDescr : propDescrList) {
        temp.add(new DefaultFormBeanProperty(propDescr, service));
      }
      // Both branches produce a read-only, non-null list. A descriptor without Property children
      // yields the shared empty list.
      this.properties = Collections.unmodifiableList(temp);
    } else {
      this.properties = Collections.emptyList();
    }
  }

  /** {@inheritDoc} **/
  public List<FormBeanProperty> getProperties() {
    return properties;
  }

}
