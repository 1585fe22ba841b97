/*
 * Supplies the application instance that ApplicationFactory returns.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;

public interface ApplicationInstanceProvider {
    RTXApplication getInstance() throws RTXException;
}
