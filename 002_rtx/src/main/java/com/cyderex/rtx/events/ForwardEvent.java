/*
 * A FORWARD-coded event that records the source and target services and whether both belong to one
 * model. The event is built once and cannot change afterwards.
 */
package com.cyderex.rtx.events;

import com.cyderex.rtx.ServiceId;

public class ForwardEvent extends Event {
	private static final long serialVersionUID = 1L;

    /**
     * THe service (previous) that threw the ForwardEvent
     */
    public final ServiceId source;

    /**
     * THe service (next) to which this ForwardEvent wants to forward
     */
    public final ServiceId target;
    /**
     * Set once in the constructor by comparing the two modelId fields with ==.
     */
    public final boolean intraModel;

    public ForwardEvent(ServiceId source, ServiceId target) {
        super(EventConstants.FORWARD_TYPE);
        this.source = source;
        this.target = target;
        // Dereferences both arguments, so a null source or target throws NullPointerException.
        this.intraModel = source.modelId == target.modelId;
    }

    @Override
    public String toString() {
        // Produces a string of the form "FORWARD[target:…][source:…][intraModel:true]". Target
        // comes before source.
        StringBuilder sb = new StringBuilder(code);
        sb.append("[target:");
        {
            sb.append(target);
        }
        sb.append(']');
        sb.append("[source:");
        {
            sb.append(source);
        }
        sb.append(']');
        sb.append("[intraModel:");
        {
            sb.append(intraModel);
        }
        sb.append(']');
        return sb.toString();
    }
}
