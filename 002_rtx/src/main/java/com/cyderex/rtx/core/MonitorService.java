/*
 * Times spans of a request between named watch points and logs how long each took. The descriptor
 * passed in, or else one read from the classpath, or else a minimal built-in one, sets the logger
 * options and the tracker definitions, keyed by start watch point. Each call to track first ends
 * the running trackers whose end list holds the watch point, then starts the tracker whose start
 * id matches. The per-request state lives in a TrackerContext kept in request scope under
 * TRACKER_CONTEXT_KEY, and it is removed once no tracker is running. When log layout is on, the
 * label of the innermost open tracker is kept in a ThreadLocalContext variable as trackers open
 * and close.
 */
package com.cyderex.rtx.core;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MonitorService extends AbstractService implements
        UncollectableService {

    private final static String LEVEL_INFO = "INFO";

    private final static String LEVEL_DEBUG = "DEBUG";

    /**
     * getTrackerVariableValue puts the tracker name in place of this token inside the configured
     * format.
     */
    private final static String VAR_PLACEHOLDER = "$$VAR$$";

    /**
     * The end attribute is split on commas with no trimming, so "a, b" gives the ids "a" and " b".
     */
    private class TrackerInfo {
        public TrackerInfo(String name, String endIds){
            this.name = name;
            this.endIds = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(endIds.split(","))));
        }
        final String name;
        final List<String> endIds;
    }

    private class Tracker {
        public Tracker(TrackerInfo info) {
            this.info = info;
            startTime = System.currentTimeMillis();
        }

        TrackerInfo info;
        long startTime;
    }

    /**
     * activeTrackers uses TrackerInfo identity as its key, so at most one run per definition
     * exists at a time. trackerStack holds layout labels, one copy per end id of each started
     * tracker.
     */
    private class TrackerContext {
        public TrackerContext() {
            this.activeTrackers = new HashMap<TrackerInfo, Tracker>();
            this.trackerStack = new Stack<String>();
        }
        Map<TrackerInfo, Tracker> activeTrackers;
        Stack<String> trackerStack;
    }

    public static MonitorService get(RTXManager rtx) throws RTXException {
        return rtx.getService("_monitor", MonitorService.class);
    }

    public static final String RTX_KEY = "_monitor";

    public static final String TRACKER_CONTEXT_KEY = "com.cyderex.rtx.core.TRACKER_CTX";

    public MonitorService(String id, RTXManager mgr, Element descr)
            throws RTXException {
        super(id, mgr, descr);
        if (descr == null) {
            InputStream input = null;
            try {
                //If no descriptor file is found, use an empty fake descriptor file
                input = getManager().getResourceStream("/descr/_monitor.descr");
                if (input != null) {
                    descr = new SAXReader().read(input).getRootElement();
                } else {
                    // The minimal descriptor has empty Logger and LogLayout children so the
                    // lookups below succeed, and it has no Tracker elements, so the service ends
                    // up disabled.
                    descr = new SAXReader().read(IOUtils.toInputStream("<FakeDescr><Logger/><LogLayout/></FakeDescr>")).getRootElement();
                }
            } catch (Exception e) {
                throw new RTXException("Unable to read service descriptor for "
                        + RTX_KEY, e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
        Element loggerConfig = DescriptorHelper.getChild(descr, "Logger", true,
                this);
        this.logStart = "true".equals(loggerConfig.valueOf("@logStart"));
        this.logEnd = "true".equals(loggerConfig.valueOf("@logEnd"));
        // Levels other than INFO and DEBUG are stored as given, and logStart and logEnd then write
        // nothing.
        this.logLevel = StringUtils.defaultIfEmpty(
                loggerConfig.valueOf("@level"), LEVEL_DEBUG);
        final String loggerName = loggerConfig.valueOf("@name");
        // A blank logger name falls back to the service's own log.
        this.monitorLog = StringUtils.isBlank(loggerName) ? getLog() : LogFactory.getLog(loggerName);
        Element logLayoutConfig = DescriptorHelper.getChild(descr, "LogLayout",
                true, this);
        this.logLayoutEnable = "true".equals(logLayoutConfig
                .valueOf("@enable"));
        this.logLayoutVar = StringUtils.defaultIfEmpty(logLayoutConfig
                .valueOf("@variable"), null);
        this.logLayoutVarFormat = StringUtils.defaultIfEmpty(logLayoutConfig
                .valueOf("@format"), null);
        Map<String, TrackerInfo> temp = new HashMap<String, TrackerInfo>();
        List<Element> elements = descr.selectNodes("Tracker");
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String name = element.attributeValue("name");
            String start = element.attributeValue("start");
            String end = element.attributeValue("end");
            // Keyed by start id, so a later Tracker with the same start replaces the earlier one.
            temp.put(start, new TrackerInfo(name, end));
        }
        this.trackerInfoMap = Collections.unmodifiableMap(temp);
        // With no trackers, track returns at once and touches no request state.
        this.disabled = trackerInfoMap.isEmpty();
    }

    private final Map<String, TrackerInfo> trackerInfoMap;

    private final boolean logLayoutEnable;

    private final String logLayoutVar;

    private final String logLayoutVarFormat;

    private final boolean disabled;

    private final Log monitorLog;

    private final String logLevel;

    private final boolean logStart;

    private final boolean logEnd;

    /**
     * Ends matching trackers first and starts new ones after, so a watch point that is both the
     * end and the start of one tracker closes the old run before opening a new one. Matched
     * trackers are removed from activeTrackers.
     */
    public void track(String watchPoint, NavigationContext context) {
        if (disabled) {
            return;
        }
        TrackerContext trackerContext = (TrackerContext) context.get(
                TRACKER_CONTEXT_KEY, Scope.REQUEST);
        // A new context is built when the request has none; it is stored at the end only if a
        // tracker is left running.
        if (trackerContext == null) {
            trackerContext = new TrackerContext();
        }

        for (Iterator<Tracker> iterator = trackerContext.activeTrackers
                .values().iterator(); iterator.hasNext();) {
            Tracker tracker = iterator.next();
            if (tracker.info.endIds.contains(watchPoint)) {
                iterator.remove();
                if (logEnd) {
                    if (logLayoutEnable) {
                        // The variable is set to the current top label before logging, so the end
                        // line carries the innermost open label.
                        if (!trackerContext.trackerStack.isEmpty()) {
                            ThreadLocalContext.setValue(logLayoutVar,
                                    trackerContext.trackerStack.lastElement());
                        }
                    }
                    logEnd(tracker);
                }
                
                // the stack is only filled when the log layout is enabled
                for (int i=0; i<tracker.info.endIds.size() && !trackerContext.trackerStack.isEmpty(); i++) {
                    trackerContext.trackerStack.pop();
                }
                
                if (logLayoutEnable) {
                    // Restores the enclosing tracker's label, or clears the variable when no
                    // labels remain.
                    if (!trackerContext.trackerStack.isEmpty()) {
                        ThreadLocalContext.setValue(logLayoutVar,
                                trackerContext.trackerStack.lastElement());
                    } else {
                        ThreadLocalContext.setValue(logLayoutVar,
                                null);
                    }
                }
            }
        }

        TrackerInfo trackerInfo = trackerInfoMap.get(watchPoint);
        if (trackerInfo != null) {
            Tracker tracker = new Tracker(trackerInfo);
            // Starting a definition that is already running replaces its entry and restarts its
            // clock.
            trackerContext.activeTrackers.put(trackerInfo, tracker);
            
            if (logLayoutEnable) {
                String trackerVarValue = getTrackerVariableValue(tracker.info);
              
                for (int i=0; i<tracker.info.endIds.size(); i++) {
                    trackerContext.trackerStack.push(trackerVarValue);
                }
                        
                ThreadLocalContext.setValue(logLayoutVar, trackerVarValue);
            }
            
            if (logStart) {
                logStart(tracker);
            }
        }

        if (trackerContext.activeTrackers.size() > 0) {
            context.set(TRACKER_CONTEXT_KEY, trackerContext, Scope.REQUEST);
        } else {
            context.remove(TRACKER_CONTEXT_KEY);
        }
    }

    /**
     * Example: format "[$$VAR$$]" and name "login" give "[login]"; with no format the plain name
     * is used.
     */
    private String getTrackerVariableValue(TrackerInfo trackerInfo) {
        if (logLayoutVarFormat == null) {
            return trackerInfo.name;
        } else {
            return StringUtils.replace(logLayoutVarFormat, VAR_PLACEHOLDER,
                    trackerInfo.name);
        }
    }

    private void logStart(Tracker tracker) {
        if (LEVEL_INFO.equals(logLevel)) {
            if (monitorLog.isInfoEnabled()) {
                monitorLog.info(tracker.info.name + " start");
            }
        } else if (LEVEL_DEBUG.equals(logLevel)) {
            if (monitorLog.isDebugEnabled()) {
                monitorLog.debug(tracker.info.name + " start");
            }
        }
    }

    private void logEnd(Tracker tracker) {
        // Milliseconds since the Tracker was built, which is when its start watch point was passed
        // to track.
        long deltaTime = System.currentTimeMillis() - tracker.startTime;

        if (LEVEL_INFO.equals(logLevel)) {
            if (monitorLog.isInfoEnabled()) {
                monitorLog.info(tracker.info.name + " done in " + deltaTime
                        + " ms");
            }
        } else if (LEVEL_DEBUG.equals(logLevel)) {
            if (monitorLog.isDebugEnabled()) {
                monitorLog.debug(tracker.info.name + " done in " + deltaTime
                        + " ms");
            }
        }
    }

    public boolean isEnabled() {
        return !disabled;
    }

}
