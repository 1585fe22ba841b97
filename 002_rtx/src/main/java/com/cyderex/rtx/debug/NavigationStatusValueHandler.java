/*
 * Inherits all behavior from DefaultValueHandler and declares no members.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.binding.DefaultValueHandler;

class NavigationStatusValueHandler extends DefaultValueHandler {
}
