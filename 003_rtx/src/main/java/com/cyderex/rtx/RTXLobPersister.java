/*
 * Writes large-object field values into beans, with or without a Hibernate Session. It also has
 * postUpdateField as a follow-up step taking a session, and closeStreams to release open streams.
 */
package com.cyderex.rtx;

import org.hibernate.Session;

public interface RTXLobPersister {
	void updateField(Object bean, String fieldName, Object value, Session session, RTXService rtxOperation) throws RTXException;

	void updateField(Object bean, String fieldName, Object value, RTXService rtxOperation) throws RTXException;

	void postUpdateField(Session session, RTXService rtxOperation) throws RTXException;

	void closeStreams();
}
