package com.cyderex.rtx.components;

/**
 * Provides information about a (component) form field. 
 */
public interface FormField {

    /**
     * Field id, the key used by FormAwareService.getFieldById.
     */
    String getId();
    /**
     * @return name of field
     */
    String getName();

    /**
     * @return form field's type
     */
    String getType();

    /**
     * Whether field value is translatable.
     * @return <code>true</code> if value is translatable, false otherwise.
     */
    boolean isLocalized();

    /**
     * @return for a multiple {@link FormField} returns the <code>{@link FormBean}</code> indexed property name mapping the same field.
     */
    String getIndexedListProperty();

    /**
     * @return form field's owner service.
     */
    FormAwareService getFormAwareService();
}
