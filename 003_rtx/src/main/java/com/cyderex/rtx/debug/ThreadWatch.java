/*
 * Provides predicates over a managed thread's state, each carrying an Action that callers can read
 * and replace. Subclasses decide whether a thread matches and whether the watch counts as expired:
 * AnyWatch matches every thread, DepthWatch matches by stack depth, and StaticWatch matches by the
 * current frame's location. The first two report themselves expired, while StaticWatch never does.
 * Evaluation problems are reported through MatchEvalException.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.thread.IManagedFrame;
import com.cyderex.debug.thread.IManagedThread;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract class ThreadWatch {

    /**
     * Marker type with no methods; it only tags the payload a watch carries.
     */
    interface Action {

    }

    // /////////////////////////////////////////////////////////////////////////
    // Construction

    private Action action;

    /**
     * The action may be null here and can be swapped later through setAction, as the field is not
     * final.
     */
    protected ThreadWatch(Action action) {
        this.action = action;
    }

    public final Action getAction() {
        return action;
    }

    public final void setAction(Action action) {
        this.action = action;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Extension Interface

    public abstract boolean matches(IManagedThread threadState)
            throws MatchEvalException;

    public abstract boolean isExpired();

    // //////////////////////////////////////////////////////////////////////
    // Exceptions
    static class MatchEvalException extends Exception {

        private static final long serialVersionUID = 8404326870077169837L;

        public MatchEvalException(String message) {
            this(message, null);
        }

        public MatchEvalException(Throwable cause) {
            this(null, cause);
        }

        public MatchEvalException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Any Watch

    static final class AnyWatch extends ThreadWatch {

        AnyWatch(Action action) {
            super(action);
        }
        
        public boolean matches(IManagedThread threadState)
                throws MatchEvalException {
            return true;
        }

        public boolean isExpired() {
            return true;
        }

        public String toString() {
            return "AnyWatch";
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Depth Watch

    static final class DepthWatch extends ThreadWatch {

        private int maxDepth;

        DepthWatch(int maxDepth, Action action) {
            super(action);
            this.maxDepth = maxDepth;
        }

        public boolean isExpired() {
            return true;
        }

        public boolean matches(IManagedThread threadState)
                throws MatchEvalException {
            // A thread matches when it is no deeper than the limit: with maxDepth 2, a depth of 2
            // matches and a depth of 3 does not.
            if (threadState.getStackDepth() <= maxDepth) {
                return true;
            }
            return false;
        }

        public String toString() {
            return new StringBuffer("DepthWatch:").append(maxDepth).toString();
        }

    }

    // //////////////////////////////////////////////////////////////////////
    // Static Watch
    static final class StaticWatch extends ThreadWatch {

        private Set locations;

        StaticWatch(Set locations, Action action) {
            super(action);
            if (locations == null) {
                throw new NullPointerException("locations");
            }
            // The caller's set is copied, so later changes to it do not alter what this watch
            // matches; a null set is rejected above.
            this.locations = Collections.unmodifiableSet(new HashSet(locations));
        }

        public boolean matches(IManagedThread threadState) {
            IManagedFrame frame = threadState.getCurrentFrame();
            // A thread with no current frame never matches; otherwise the frame's location must be
            // one of the copied locations, compared by equals and hashCode.
            if (frame != null && locations.contains(frame.getLocation())) {
                return true;
            }
            return false;
        }

        public boolean isExpired() {
            return false;
        }

        public String toString() {
            return new StringBuffer("StaticWatch:").append(locations).toString();
        }

    }

}
