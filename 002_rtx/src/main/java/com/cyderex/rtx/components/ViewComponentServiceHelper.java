/*
 * Reads data and a "current row" from a component's bean on behalf of a service.
 * computeParameterValue sizes the bean with getDataSize, then either returns that size, reads a
 * plain bean property, or uses getCurrentIndex to find the current row in the bean's "data" list
 * and reads a property of that row. The current row is found by matching the class model's key
 * attributes against string values that request scope stores under the service id. setClassModel
 * must be called first, or getCurrentIndex falls back to its default.
 */
package com.cyderex.rtx.components;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class ViewComponentServiceHelper {
   public static final String DATA_SIZE_PROPERTY = "dataSize";
   private final Service service;
   private ClassModel classModel;
   /**
    * When true, a missing or unmatched current row resolves to index 0 instead of -1.
    */
   private boolean useFirstRowAsDefaultCurrent;

   public ViewComponentServiceHelper(Service componentService) throws RTXException {
      this.service = componentService;
   }

   public void setClassModel(ClassModel classModel) {
      this.classModel = classModel;
   }

   public void setUseFirstRowAsDefaultCurrent(boolean useFirstRowAsDefaultCurrent) {
      this.useFirstRowAsDefaultCurrent = useFirstRowAsDefaultCurrent;
   }

   public boolean useFirstRowAsDefaultCurrent() {
      return this.useFirstRowAsDefaultCurrent;
   }

   /**
    * Returns null for a null bean, an empty bean and any exception thrown while reading
    * properties, so callers cannot tell a missing value from a failed lookup.
    */
   public Object computeParameterValue(Object bean, String outputParamName, NavigationContext context) throws RTXException {
      if (bean == null) {
         return null;
      } else {
         int dataSize = this.getDataSize(bean);
         if ("dataSize".equals(outputParamName)) {
            return new Integer(dataSize);
         } else if (dataSize > 0) {
            try {
               int index = outputParamName.indexOf("[");
               if (index > -1) {
                  // The property name starts three characters after the bracket, so for
                  // "rows[].name" the bracket is at 4 and substring(7) gives "name".
                  String propertyName = outputParamName.substring(index + 3);
                  List<?> data = (List)BeanHelper.getBeanProperty(bean, "data", this.service);
                  int currentIndex = this.getCurrentIndex(data, context);
                  return currentIndex > -1 ? BeanHelper.getBeanProperty(data.get(currentIndex), propertyName, this.service) : null;
               } else {
                  return BeanHelper.getBeanProperty(bean, outputParamName, this.service);
               }
            } catch (Exception e) {
               return null;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * The bean's "dataSize" property must hold an Integer; a null value, a value of another type or
    * a failed read all give 0.
    */
   public int getDataSize(Object bean) {
      if (bean != null) {
         try {
            Integer dataSize = (Integer)BeanHelper.getBeanProperty(bean, "dataSize", this.service);
            return dataSize == null ? 0 : dataSize;
         } catch (Exception e) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Without data or a class model, the result is the default: 0 if useFirstRowAsDefaultCurrent is
    * set, otherwise -1.
    */
   public int getCurrentIndex(List<?> data, NavigationContext context) throws RTXException {
      if (data != null && !data.isEmpty() && this.classModel != null) {
         Map<String, Object> currentKeys = new HashMap();
         // collect the current key values stored in the request for this service
         for (AttributeModel attribute : this.classModel.getKeyAttributes()) {
            // For service id "orders" and key attribute "id", the value is read from request key
            // "orders.current.id"; if any key attribute has no value, no row is searched.
            String value = context.getString(this.service.getId() + ".current." + attribute.getId(), Scope.REQUEST);
            if (value == null) {
               return this.useFirstRowAsDefaultCurrent() ? 0 : -1;
            }

            currentKeys.put(attribute.getPropertyName(), value);
         }

         // Returns the first row whose key properties, turned into strings, all equal the stored
         // values; with no key attributes the map is empty and row 0 matches at once.
         for(int i = 0; i < data.size(); ++i) {
            boolean found = true;

            for (Map.Entry<String, Object> entry : currentKeys.entrySet()) {
               Object fieldValue = BeanHelper.asString(BeanHelper.getBeanProperty(data.get(i), entry.getKey(), this.service));
               if (!ObjectUtils.equals(entry.getValue(), fieldValue)) {
                  found = false;
                  break;
               }
            }

            if (found) {
               return i;
            }
         }

         return this.useFirstRowAsDefaultCurrent() ? 0 : -1;
      } else {
         return this.useFirstRowAsDefaultCurrent() ? 0 : -1;
      }
   }
}
