/*
 * Immutable, serializable service identifier holding a model id, a local id and the joined
 * qualified form; toString returns the qualified form.
 */
package com.cyderex.rtx;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public final class ServiceId implements Serializable {

  private static final long serialVersionUID = 1L;
  
  public final String modelId;

  public final String id;

  public final String qualifiedId;

  public ServiceId(String qualifiedId) {
    if (StringUtils.isBlank(qualifiedId)) {
      throw new IllegalArgumentException("Invalid service id");
    }
    this.qualifiedId = qualifiedId;
    // Splits at the first dot only when that dot is past index 0: "m.a.b" gives model "m" and id
    // "a.b", while ".x" keeps a null model and id ".x".
    if (qualifiedId.indexOf(".") > 0) {
      this.modelId = StringUtils.substringBefore(qualifiedId, ".");
      this.id = StringUtils.substringAfter(qualifiedId, ".");
    } else {
      this.modelId = null;
      this.id = qualifiedId;
    }
  }

  public ServiceId(String modelId, String id) {
    this.modelId = StringUtils.defaultIfEmpty(modelId, null);
    this.id = id;
    this.qualifiedId = (this.modelId != null ? (this.modelId + ".") : "") + id;
  }

  @Override
  public String toString() {
    return qualifiedId;
  }

}
