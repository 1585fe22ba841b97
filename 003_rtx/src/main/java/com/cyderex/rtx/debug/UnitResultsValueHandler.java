/*
 * Presents the results that units have stored in a context map as a read-only structured variable,
 * keyed by unit id and labelled with the service name. A page collection knows its unit ids and
 * rebuilds its view lazily from the page context whenever the map's size changes or a stored
 * result object is replaced. An operations collection instead fills its own ordered map through
 * addUnitResult. readStructure wraps a collection in a ResultsBinding, which reads keys and values
 * through getResults on each access, so the debugger sees the current state.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.binding.AbstractKeyedBinding;
import com.cyderex.debug.binding.DefaultValueHandler;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

class UnitResultsValueHandler extends DefaultValueHandler {

	// /////////////////////////////////////////////////////////////////////////
	// Types Support

	static final class UnitResultsCollection {

		private final String containerId;

		private final Set allIds;

		private final Map localContext;

		/**
		 * Starting at -1 guarantees that the first getResults call on a page collection rebuilds,
		 * since any real map size is at least 0.
		 */
		private int lastLocalContextSize = -1;

		private Map results;

		private UnitResultsCollection(String containerId, Set allIds, Map localContext) {
			this.containerId = containerId;
			this.allIds = allIds != null ? new HashSet(allIds) : null;
			this.localContext = localContext;
			// A page collection starts with the empty map and is filled by its first rebuild; only
			// an operations collection gets a mutable ordered map.
			this.results = allIds != null ? Collections.EMPTY_MAP
					: new LinkedHashMap();
		}

		public static UnitResultsCollection forPage(RTXPageService pageService,
				Map pageContext) {
			return new UnitResultsCollection(pageService.getId(), pageService.getUnitIds(), pageContext);
		}
		
		public static UnitResultsCollection forOperations(Map operationContext) {
			return new UnitResultsCollection(null, null, operationContext);
		}
		
		private Map getResults() {
			// Changes are detected by context size or by a value replaced under an existing key.
			// Operations collections are never rebuilt.
			if (allIds != null && (this.lastLocalContextSize != this.localContext.size() || hasReplacedResult())){
				// Only ids with a non-null entry in the context are kept, and their order follows
				// iteration over the copied id set.
				Map newResults = new LinkedHashMap(this.results.size() + 5);
				for (Iterator addIdsIter = allIds.iterator(); addIdsIter.hasNext();){
					String id = (String) addIdsIter.next();
					Object result = this.localContext.get(id);
					if (result != null){
						newResults.put(id, result);
					}
				}
				this.results = Collections.unmodifiableMap(newResults);
				this.lastLocalContextSize = this.localContext.size();
			}
			return this.results;
		}

		/**
		 * Compares by reference, so an equal but different result object still counts as replaced.
		 * With ids a and b, results {a=x} and the context now mapping a to y at the same size, a
		 * gives y versus x and a rebuild follows; an id absent on both sides gives null twice and
		 * is passed over.
		 */
		private boolean hasReplacedResult() {
			for (Iterator idsIter = allIds.iterator(); idsIter.hasNext();){
				String id = (String) idsIter.next();
				if (this.localContext.get(id) != this.results.get(id)){
					return true;
				}
			}
			return false;
		}

		public void addUnitResult(String unitId, Object result) {
			this.results.put(unitId, result);
		}

		public String toString() {
			return new StringBuffer("UnitResults:").append(containerId)
					.toString();
		}
		
		public boolean equals(Object obj){
			if (obj == this){
				return true;
			}
			if (!(obj instanceof UnitResultsCollection)){
				return false;
			}
			UnitResultsCollection that = (UnitResultsCollection) obj;
			// Both sides refresh before comparing, so equality and the hash follow the current
			// result contents rather than the container id or the context's identity.
			return ObjectUtils.equals(this.getResults(), that.getResults());
		}
		
		public int hashCode(){
			return ObjectUtils.hashCode(this.getResults());
		}

	}

	// /////////////////////////////////////////////////////////////////////////
	// ValueHandler Implementation

	private final RTXManager rtx;

	UnitResultsValueHandler(RTXManager rtx) {
		this.rtx = rtx;
	}

	public Object identifyType(Object target) {
		return WebVariableType.UNIT_RESULTS;
	}

	public String readValue(Object target) {
		return "";
	}

	public String readExtendedValue(Object target) {
		return "";
	}

	public boolean isStructured() {
		return true;
	}

	public IBinding readStructure(Object target) {
		if (target instanceof UnitResultsCollection) {
			return new ResultsBinding((UnitResultsCollection) target, rtx);
		}
		return super.readStructure(target);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Support Class

	private static class ResultsBinding extends AbstractKeyedBinding {

		private final UnitResultsCollection resultsColl;

		private final Map namesById;

		private final RTXManager rtx;

		ResultsBinding(UnitResultsCollection resultsColl, RTXManager rtx) {
			this.resultsColl = resultsColl;
			this.namesById = new HashMap();
			this.rtx = rtx;
		}
		
		protected Set getKeys() {
			return this.resultsColl.getResults().keySet();
		}

		protected String getKeyLabel(String key) {
			String label;
			// Labels are cached per key, so each service is looked up once per binding; lookup
			// errors become unchecked exceptions that keep the cause.
			if (!this.namesById.containsKey(key)) {
				try {
					RTXService service = this.rtx.getService(key);
					label = service.getName();
					this.namesById.put(key, label);
				} catch (RTXException e) {
					throw new RuntimeException("Error computing label", e);
				}
			} else {
				label = (String) this.namesById.get(key);
			}
			return label;
		}

		protected Object readKeyedValue(String key) {
			return this.resultsColl.getResults().get(key);
		}

		protected boolean isWriteSupported(String key) {
			return false;
		}

		protected ModelURI getKeyedModel(String key) {
			return SourceModel.id(key);
		}

		protected Object[] getKeyedIdentityObjects() {
			return new Object[] { this.resultsColl };
		}

	}

}
