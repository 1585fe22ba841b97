/*
 * Builds ModelURI values tagged "id" or "inparam"; unitInput("u1", "p2") joins its parts as
 * "u1/p2", a null part becoming "null".
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;

final class SourceModel {

    private SourceModel() {
    }

    public static ModelURI id(String id) {
        return new ModelURI("id", id);
    }

    public static ModelURI unitInput(String unitId, String parameterId) {
        return new ModelURI("inparam",
            new StringBuffer(String.valueOf(unitId)).append('/').append(parameterId).toString());
    }

}
