/*
 * Times named spans of work between watch points: each Tracker element in the descriptor maps a
 * start watch point to a tracker name and a comma-separated list of end watch points. Callers
 * report watch points through track and pass a per-operation map, which keeps the active trackers
 * and a stack of layout labels between calls. An end watch point logs the matching trackers with
 * their elapsed time and drops them, and a start watch point begins a new tracker. The current
 * tracker's label can also be published through ThreadLocalContext for the log layout. The service
 * is disabled when no trackers are configured.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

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
        RTXUncollectableService {

    private static final String LEVEL_INFO = "INFO";
    private static final String LEVEL_DEBUG = "DEBUG";
    private static final String VAR_PLACEHOLDER = "$$VAR$$";
    public static final String RTX_KEY = "_monitor";
    public static final String TRACKER_CONTEXT_KEY = "com.cyderex.rtx.core.TRACKER_CTX";
    /**
     * Keyed by start watch point; a later Tracker element with the same start replaces an earlier
     * one.
     */
    private final Map trackerInfoMap;
    private final boolean logLayoutEnable;
    private final String logLayoutVar;
    private final String logLayoutVarFormat;
    private final boolean disabled;

    private final Log monitorLog;
    private final String logLevel;
    private final boolean logStart;
    private final boolean logEnd;

    /**
     * Cached Class object, filled lazily by get.
     */
    static Class monitorServiceClass;

    private class TrackerInfo {
        final String name;
        final List endIds;

        /**
         * The end list is an unmodifiable copy of the comma split, so "b,c" ends on watch point b
         * or c; spaces are kept as part of the ids.
         */
        public TrackerInfo(String name, String endIds) {
            this.name = name;
            this.endIds = Collections.unmodifiableList(new ArrayList(Arrays
                    .asList(endIds.split(","))));
        }
    }

    private class Tracker {
        TrackerInfo info;
        long startTime;

        /**
         * The start time is taken when the tracker is created, that is, when its start watch point
         * is reported.
         */
        public Tracker(TrackerInfo info) {
            this.info = info;
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Lives in the caller's operation map between track calls: activeTrackers is keyed by
     * TrackerInfo, and trackerStack holds the layout labels of open trackers with the innermost
     * last.
     */
    private class TrackerContext {
        Map activeTrackers = new HashMap();
        Stack trackerStack = new Stack();

        public TrackerContext() {
        }
    }

    /**
     * Looks the service up in the manager under the _monitor key.
     */
    public static MonitorService get(RTXManager rtx) throws RTXException {
        Class clazz = monitorServiceClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("com.cyderex.rtx.core.MonitorService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            monitorServiceClass = clazz;
        }
        return (MonitorService) rtx.getService(RTX_KEY, clazz);
    }

    public MonitorService(String id, RTXManager mgr, Element descr)
            throws RTXException {
        super(id, mgr, descr);

        // Without a descriptor the service reads /descr/_monitor.descr from the manager's
        // resources. If that resource is missing it falls back to a minimal descriptor with empty
        // Logger and LogLayout elements and no trackers, which leaves the service disabled. Any
        // read or parse failure becomes an RTXException, and the stream is closed in every case.
        if (descr == null) {
            InputStream input = null;
            try {
                input = getManager().getResourceStream("/descr/_monitor.descr");
                if (input != null) {
                    descr = (new SAXReader()).read(input).getRootElement();
                } else {
                    descr = (new SAXReader())
                            .read(IOUtils
                                    .toInputStream("<FakeDescr><Logger/><LogLayout/></FakeDescr>"))
                            .getRootElement();
                }
            } catch (Exception e) {
                throw new RTXException(
                        "Unable to read service descriptor for _monitor", e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }

        Element loggerConfig = DescriptorHelper.getChild(descr, "Logger", true,
                this);
        this.logStart = "true".equals(loggerConfig.valueOf("@logStart"));
        this.logEnd = "true".equals(loggerConfig.valueOf("@logEnd"));
        // The level defaults to DEBUG, and logging compares it exactly against INFO and DEBUG, so
        // any other value silences start and end messages.
        this.logLevel = StringUtils.defaultIfEmpty(
                loggerConfig.valueOf("@level"), LEVEL_DEBUG);

        String loggerName = loggerConfig.valueOf("@name");
        // A blank logger name falls back to the service's own log.
        this.monitorLog = StringUtils.isBlank(loggerName) ? getLog() : LogFactory.getLog(loggerName);

        Element logLayoutConfig = DescriptorHelper.getChild(descr, "LogLayout",
                true, this);
        this.logLayoutEnable = "true".equals(logLayoutConfig.valueOf("@enable"));
        // Empty variable and format attributes become null, so getTrackerVariableValue uses the
        // bare tracker name when no format is given.
        this.logLayoutVar = StringUtils.defaultIfEmpty(logLayoutConfig
                .valueOf("@variable"), null);
        this.logLayoutVarFormat = StringUtils.defaultIfEmpty(logLayoutConfig
                .valueOf("@format"), null);

        Map temp = new HashMap();
        List elements = descr.selectNodes("Tracker");
        for (int i = 0; i < elements.size(); ++i) {
            Element element = (Element) elements.get(i);
            String name = element.attributeValue("name");
            String start = element.attributeValue("start");
            String end = element.attributeValue("end");
            temp.put(start, new TrackerInfo(name, end));
        }
        this.trackerInfoMap = Collections.unmodifiableMap(temp);
        this.disabled = this.trackerInfoMap.isEmpty();
    }

    /**
     * Ends are processed before starts, so a watch point that is both the end and the start of the
     * same tracker closes the running span and then opens a fresh one. A disabled service returns
     * at once without touching the operation map.
     */
    public void track(String watchPoint, Map operationContext) {
        if (this.disabled) {
            return;
        }

        TrackerContext trackerContext = (TrackerContext) operationContext
                .get(TRACKER_CONTEXT_KEY);
        // On the first call a new context is built here; it is stored back in the map at the end
        // only if some tracker is then active.
        if (trackerContext == null) {
            trackerContext = new TrackerContext();
        }

        // chiudo i tracker attivi che terminano su questo watchPoint
        for (Iterator it = trackerContext.activeTrackers.values().iterator(); it
                .hasNext();) {
            Tracker tracker = (Tracker) it.next();
            if (tracker.info.endIds.contains(watchPoint)) {
                if (this.logEnd) {
                    if (this.logLayoutEnable
                            && !trackerContext.trackerStack.isEmpty()) {
                        // Sets the layout variable to the innermost open label before logging, so
                        // the end message is written under that label.
                        ThreadLocalContext.setValue(this.logLayoutVar,
                                trackerContext.trackerStack.lastElement());
                    }
                    logEnd(tracker);
                }
                if (!trackerContext.trackerStack.isEmpty()) {
                    trackerContext.trackerStack.pop();
                }
                if (this.logLayoutEnable) {
                    if (!trackerContext.trackerStack.isEmpty()) {
                        ThreadLocalContext.setValue(this.logLayoutVar,
                                trackerContext.trackerStack.lastElement());
                    } else {
                        ThreadLocalContext.setValue(this.logLayoutVar, null); // sbianco
                    }
                }
                // Removal goes through the iterator so that the map can shrink during the loop.
                it.remove();
            }
        }
        // Se il watchPoint e' per aprire un tracciamento creo un nuovo tracker
        TrackerInfo trackerInfo = (TrackerInfo) this.trackerInfoMap
                .get(watchPoint);
        if (trackerInfo != null) {
            Tracker tracker = new Tracker(trackerInfo);
            // A tracker that is already active for the same definition is replaced, which restarts
            // its start time.
            trackerContext.activeTrackers.put(trackerInfo, tracker);

            if (this.logLayoutEnable) {
                String trackerVarValue = getTrackerVariableValue(tracker.info);
                // One entry is pushed, matching the single pop done when the tracker ends.
                trackerContext.trackerStack.push(trackerVarValue);
                ThreadLocalContext.setValue(this.logLayoutVar, trackerVarValue);
            }

            if (this.logStart) {
                logStart(tracker);
            }
        }
        // Removing the key when nothing is active means the next call starts from a fresh context.
        if (trackerContext.activeTrackers.size() > 0) {
            operationContext.put(TRACKER_CONTEXT_KEY, trackerContext);
        } else {
            operationContext.remove(TRACKER_CONTEXT_KEY);
        }
    }

    /**
     * Every occurrence of $$VAR$$ in the format is replaced; for example, format "[$$VAR$$]" with
     * name login gives "[login]".
     */
    private String getTrackerVariableValue(TrackerInfo trackerInfo) {
        if (this.logLayoutVarFormat == null) {
            return trackerInfo.name;
        }
        return StringUtils.replace(logLayoutVarFormat, VAR_PLACEHOLDER,
                trackerInfo.name);
    }

    /**
     * Writes "<name> start" at the configured level, and only when that level is enabled on the
     * logger.
     */
    private void logStart(Tracker tracker) {
        if (LEVEL_INFO.equals(this.logLevel)) {
            if (this.monitorLog.isInfoEnabled()) {
                this.monitorLog
                        .info(new StringBuffer(String.valueOf(tracker.info.name))
                                .append(" start").toString());
            }
        } else if (LEVEL_DEBUG.equals(this.logLevel)) {
            if (this.monitorLog.isDebugEnabled()) {
                this.monitorLog
                        .debug(new StringBuffer(String.valueOf(tracker.info.name)).append(" start").toString());
            }
        }
    }

    /**
     * The elapsed time is wall-clock milliseconds since the tracker was created, written as, for
     * example, "login done in 42 ms".
     */
    private void logEnd(Tracker tracker) {
        long deltaTime = System.currentTimeMillis() - tracker.startTime;
        if (LEVEL_INFO.equals(this.logLevel)) {
            if (this.monitorLog.isInfoEnabled()) {
                this.monitorLog.info(new StringBuffer(String.valueOf(tracker.info.name)).append(
                        " done in ").append(deltaTime).append(" ms").toString());
            }
        } else if (LEVEL_DEBUG.equals(this.logLevel)) {
            if (this.monitorLog.isDebugEnabled()) {
                this.monitorLog.debug(new StringBuffer(String.valueOf(tracker.info.name))
                        .append(" done in ").append(deltaTime).append(" ms")
                        .toString());
            }
        }
    }

    /**
     * False exactly when the descriptor defined no Tracker elements.
     */
    public boolean isEnabled() {
        return !this.disabled;
    }

    public void dispose() {
    }

}
