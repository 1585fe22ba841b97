package com.cyderex.rtx.form;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * A key for a FormBean, that is associated to a form with the given
 * name and containing properties.
 * It can be used to retrieve a FormBean from the session.
 */
public final class FormBeanKey implements Serializable {

  /** The serialVersionUID. **/
  private static final long serialVersionUID = 1L;

  /** The key name. **/
  private final String name;

  /** The model id. **/
  private final String modelId;

  /** The id of the form bean. **/
  private final String id;

  /** Creates a FormBeanKey. **/
  public static FormBeanKey of(String pageId, ModuleContext moduleContext,
      String moduleId) {
    String name = pageId;
    // A null or empty module context leaves the page id as the name. Otherwise its value follows
    // "_": page "p1" with value "x" gives "p1_x". A null pageId becomes "null".
    if (moduleContext != null && !moduleContext.isEmpty()) {
      name = new StringBuilder(String.valueOf(name)).append("_")
          .append(moduleContext.getContextValue("_")).toString();
    }
    return new FormBeanKey(name, moduleId);
  }

  /** Creates a FormBeanKey. **/
  public static FormBeanKey of(FormBeanKey formBeanKey, String propertyName) {
    // A property key nests under its parent's name and keeps the parent's model id: "p1" plus
    // "city" gives "p1_city".
    return new FormBeanKey(
        new StringBuilder(formBeanKey.getName())
            .append('_').append(propertyName).toString(),
        formBeanKey.getModelId());
  }

  /** Creates a FormBeanKey. **/
  FormBeanKey(String name, String modelId) {
    this.name = name;
    this.modelId = modelId;
    // The id is the only identity of the key; the new StringBuilder fails on a null name.
    StringBuilder sb = new StringBuilder(name);
    // A blank model id adds no suffix, so ("p1", null) and ("p1", " ") share the id "p1" and are
    // equal.
    if (!StringUtils.isBlank(modelId)) {
      sb.append('@').append(modelId);
    }
    this.id = sb.toString();
  }

  /** {@inheritDoc} **/
  @Override
  public String toString() {
    return id;
  }

  /** {@inheritDoc} **/
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof FormBeanKey) {
      // Equality and hashCode compare the combined id only, never name and modelId separately.
      return ((FormBeanKey) obj).id.equals(id);
    }
    return false;
  }

  /** {@inheritDoc} **/
  @Override
  public int hashCode() {
    return id.hashCode();
  }

  /** @return The key name. **/
  public String getName() {
    return name;
  }

  /** @return The model id. **/
  public String getModelId() {
    return modelId;
  }

  /** Returns the FormBean object bound to the given FormBeanKey. **/
  public FormBean get(SessionContext sessionContext) {
    return (FormBean) sessionContext.get(this);
  }

  /** Sets a FormBean object to be bound to the given FormBeanKey. **/
  public void set(SessionContext sessionContext, FormBean formBean) {
    sessionContext.set(this, formBean);
  }

}
