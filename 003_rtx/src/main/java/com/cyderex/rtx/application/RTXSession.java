package com.cyderex.rtx.application;

import java.util.Map;

/**
 * Represents a user session in an <tt>RTXApplication</tt>.
 * */
public interface RTXSession {
	/**
	 * Returns the ID of this <tt>RTXSession</tt>.
	 * 
	 * @return The ID of this <tt>RTXSession</tt>.
	 */
	public String getId();

	/**
	 * Binds the values defined in given <tt>values</tt> to this session. This
	 * session values have conservation scope as defined in the application
	 * model.
	 * 
	 * @param values
	 *            The values to bind.
	 * @return The previous values bound with this session. Can be used to
	 *         rollback the effect of the last call of this method.
	 */
	public Map bind(Map values);

	/**
	 * Returns <tt>true</tt> if this sessions contains values equals to values
	 * bound to given <tt>values</tt>, <tt>false</tt> otherwise.
	 * 
	 * @param values
	 *            The values to be checked.
	 * @return <tt>true</tt> if this sessions contains values equal to values
	 *         bound to given <tt>values</tt>, <tt>false</tt> otherwise.
	 */
	public boolean isBound(Map values);

	/**
	 * Unbinds the values defined in given <tt>values</tt> from this session.
	 * 
	 * @param values
	 *            The values to unbind.
	 * @return The previous values unbound from this session. Can be used to
	 *         rollback the effect of the last call of this method.
	 */
	public Map unbind(Map values);


	/**
	 * Touches the timestamp this session has been last accessed.
	 */
	public void touch();

	/**
	 * Returns the timestamp this session has been last accessed.
	 * 
	 * @return The timestamp this session has been last accessed.
	 */
	public long getLastAccessedTime();

	/**
	 * Sets the model listener to be notified when this session is being
	 * disposed.
	 * 
	 * @param modelId
	 *            The ID of the model related to given listener.
	 * @param listener
	 *            The listener to be notified when this session is being
	 *            disposed.
	 */
	public void setModelListener(String modelId, RTXSessionListener listener);

	/**
	 * Removes the model listener related to given <tt>modelId</tt>.
	 * 
	 * @param modelId
	 *            The ID of the model related to the listener to be removed.
	 */
	public void removeModelListener(String modelId);

	/**
	 * Listener notified when session is being disposed.
	 */
	public interface RTXSessionListener {
		/**
		 * Notifies this listener that session is being disposed.
		 */
		public void onDispose();
	}
}
