package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXService;

/**
 * Marker interface to differentiate a service implementing validation rules ({@link RTXFieldValidationRuleService} or
 * {@link RTXUnitValidationRuleService}) from other regolar services.
 * 
 * Developers should not directly implement this interface.
 */
public interface RTXValidationRuleService extends RTXService {
}
