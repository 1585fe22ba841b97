package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/**
 * {@code TransactionAwareService} provides transaction logic backing an operation service.
 * 
 */
public interface TransactionAwareService {
    
	/**
	 * Implements transactional logic.
	 * @param context current {@link NavigationContext}.
	 * @throws RTXException
	 */
	void inTransaction(NavigationContext context) throws RTXException;
    
}
