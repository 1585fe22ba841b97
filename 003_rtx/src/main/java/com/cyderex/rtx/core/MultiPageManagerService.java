/*
 * Tracks a nested chain of pages held as sub-contexts and, after each navigation, works out which
 * pages closed, which one opened and which page was reached at what depth. executeActions records
 * up to two RTXPageActions sets per request in the local context. doCompleteNavigation, reached
 * through completeNavigation, pushShell or popShell, consumes those sets, closes the matching
 * sub-contexts innermost first, opens a new sub-context tagged with a Record, and returns a
 * MultiPageState. The records list read from sub-context metadata is treated as outermost first,
 * innermost last. A shell stack travels in the "shells" parameter as a string; pushShell and
 * popShell change it and leave their state in the local context for the next doCompleteNavigation
 * to merge through concat.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXPageService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

//CHECKSTYLE:OFF
public class MultiPageManagerService extends AbstractService {
//CHECKSTYLE:ON
	private static final String SHELLS_PARAMETER = "shells";
	/**
	 * Local-context key that holds the shells value as it was before the first push or pop, so
	 * roolbackAllShells can restore it.
	 */
	private static final String START_SHELLS_PARAMETER = MultiPageManagerService.class.getName()+".START_SHELLS_PARAMETER";
	public static final String RTX_KEY = "_multiPageManager";
	/**
	 * Metadata key under which every sub-context opened here carries its Record; getRecords reads
	 * the records back through it.
	 */
	private static final String RECORD_METADATA_KEY = MultiPageManagerService.class.getName()+".RECORD";

	//CHECKSTYLE:OFF
	public MultiPageManagerService(String id, RTXManager manager, Element descr) throws RTXException {
		super(id, manager, descr);
		ModelService modelService = getManager().getModelService();
		// Registers the shells parameter with the model service as link-preserved, with the flag
		// passed as true.
		modelService.addLinkPreservedParameter(SHELLS_PARAMETER, true);
	}
	//CHECKSTYLE:ON
	
	@Override
	public void dispose() {
	}

	/**
	 * Appends the set to the per-request list. For a 'prepare' set with closed-page lists, it
	 * picks the longest list that matches the tail of the current records and peeks into the
	 * outermost matched record. Example: records [A,B,C] and lists [[C],[B,C]] both match; [B,C]
	 * is longer, so it peeks to B.
	 */
	public void executeActions(RTXPageActions actions, ModuleContext moduleContext, Map localContext, Map sessionContext) throws RTXException {
		if(actions == null) {
 throw new NullPointerException("actions");
}
		List actionsList = (List)localContext.get("com.cyderex.rtx.PAGE_ACTIONS");
		if(actionsList == null) {
			localContext.put("com.cyderex.rtx.PAGE_ACTIONS", actionsList = new ArrayList());
		}
		// The list is only cleared when doCompleteNavigation removes it, so a third call in the
		// same request fails here.
		if(actionsList.size() >= 2) {
			throw new RTXException("Unable to record more than two sets of page actions. Current sets are: "+actionsList+". New set would be: "+actions);
		}
		actionsList.add(actions);
		
		/*
		 * For 'prepare' pages, try to find the most nested closed page
		 * compatible with current backward path. If found, peek the
		 * sub-context.
		 */
		if(actions.isClosedPagePrepare() && !actions.getClosedPagesLists().isEmpty()) {
			List records = getRecords(localContext, sessionContext);
			List compatibleClosedPagesLists = filterCompatiblePages(records, actions.getClosedPagesLists(), moduleContext);
			List longestClosedPages = null;
			if(!compatibleClosedPagesLists.isEmpty()) {
				for(Iterator iter = compatibleClosedPagesLists.iterator(); iter.hasNext();) {
					List pages = (List)iter.next();
					// Strict comparison, so the first list among several of equal length wins.
					if(longestClosedPages == null || pages.size() > longestClosedPages.size()) {
						longestClosedPages = pages;
					}
				}
			}
			
			if(longestClosedPages != null && !longestClosedPages.isEmpty()) {
				// Element 0 is the outermost record of the matched tail; this list is non-null
				// because the same pages already passed filterCompatiblePages.
				ScopedId peekRef = ((Record)getCompatibleRecords(records, longestClosedPages, moduleContext).get(0)).ref;
				SubContextManagerService manager = getSubContextManager();
				manager.peekToSubContext(peekRef, localContext, sessionContext);
			}
		}
	}
	
	public MultiPageState completeNavigation(ScopedId reachedPageRef, Map localContext, Map sessionContext) throws RTXException {
		if(reachedPageRef == null) {
 throw new NullPointerException("reachedPageRef");
}
		// A fresh module context is built from the reached ref's module context id, so closed and
		// opened page ids resolve in that context.
		ModuleContext moduleContext = ModuleContext.provideNew(reachedPageRef.getModuleContextId(), getManager());
		return doCompleteNavigation(reachedPageRef, moduleContext, localContext, sessionContext);
	}
	
	private MultiPageState doCompleteNavigation(ScopedId reachedPageRef, ModuleContext moduleContext, Map localContext, Map sessionContext) throws RTXException {
		SubContextManagerService manager = getSubContextManager();
		ShellStack shells = new ShellStack(BeanHelper.asString(localContext.get(SHELLS_PARAMETER)));
		List records = getRecords(localContext, sessionContext);
		// Removing the list consumes the recorded actions, so a later call does not apply them
		// twice.
		List actionsList = (List)localContext.remove("com.cyderex.rtx.PAGE_ACTIONS");
		// A state left by pushShell or popShell is merged into the result at the end and is
		// cleared here so it is merged only once.
		DefaultMultiPageState previousMultiPageState = (DefaultMultiPageState)localContext.get("com.cyderex.rtx.MULTI_PAGE_STATE_KEY");
		if(previousMultiPageState != null) {
			localContext.put("com.cyderex.rtx.MULTI_PAGE_STATE_KEY", null);
		}
		
		/*
		 * Determine a list of records for currently closed pages. If the
		 * operation chain included a certain close-page action, then we
		 * expect the actions record to contain both 'prepare' and 'actual'.
		 * Otherwise, we try to guess the closed pages.
		 */
		List closedRecords;
		// Each actual list is a candidate, accepted only if no prepare set exists or the prepare
		// sets named the same list. The longest candidate that matches the records' tail wins.
		// Example: records [A,B], prepared {[B]}, actual [[B],[A,B]]: only [B] is accepted, so B
		// alone closes.
		if(actionsList != null && !actionsList.isEmpty()) {
			boolean prepareFound = false;
			boolean actualFound = false;
			Set preparedClosedPages = new HashSet();
			List actualClosedPages = new ArrayList();
			
			for(Iterator iter = actionsList.iterator(); iter.hasNext();) {
				RTXPageActions actions = (RTXPageActions)iter.next();
				if(actions.isClosedPagePrepare()) {
					preparedClosedPages.addAll(actions.getClosedPagesLists());
					prepareFound = true;
				}
				else {
					actualClosedPages.addAll(actions.getClosedPagesLists());
					actualFound = true;
				}
			}
			
			// With no actual set, the empty list is the sole candidate; it matches any records as
			// an empty tail, but when prepare sets exist it is accepted only if they include an
			// empty list, otherwise the exception below is thrown.
			if(!actualFound) {
				//Make sure to consider the case where the closed page list is empty
				actualClosedPages.add(Collections.EMPTY_LIST);
			}
			List longestClosedRecords = null;
			for(Iterator iter = actualClosedPages.iterator(); iter.hasNext();) {
				List pages = (List)iter.next();
				if(!prepareFound || preparedClosedPages.contains(pages)) {
					List compatibleRecords = getCompatibleRecords(records, pages, moduleContext);
					if(compatibleRecords != null && (longestClosedRecords == null || compatibleRecords.size() > longestClosedRecords.size())) {
						longestClosedRecords = compatibleRecords;
					}
				}
			}
			if(longestClosedRecords == null) {
				throw new RTXException("Found no actual list of pages to close. Records are: "+records+" Prepared closed pages are: "+preparedClosedPages);
			}
			closedRecords = longestClosedRecords;
		}
		else if(!shells.refs.isEmpty()) {
			// With no actions but an open shell, every trailing record whose parents include the
			// top shell is closed.
			closedRecords = getAllRecordsInside(records, (ScopedId)shells.refs.get(shells.refs.size()-1));
		}
		else {
			// With neither actions nor shells, every recorded sub-context is closed.
			closedRecords = new ArrayList(records);
		}
		
		List closedRefs;
		if(!closedRecords.isEmpty()){
			//Close the sub-contexts of the closed pages, saving their operation history.
			closedRefs = new ArrayList();
			List keptLinkHistories = new ArrayList();
			// Walks innermost to outermost. Before each close, the link history then in the local
			// context is captured so it survives the close; add(0) keeps the captured histories in
			// reverse capture order.
			for(ListIterator iter = closedRecords.listIterator(closedRecords.size()); iter.hasPrevious();) {
				Set linkHistory = (Set)localContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
				if(linkHistory != null) {
					keptLinkHistories.add(0, linkHistory);
				}
				
				Record record = (Record)iter.previous();
				manager.closeSubContext(record.ref, localContext, sessionContext);
				// A record whose opening was canceled by popShell is closed but not reported as a
				// closed page.
				if(!record.openingCanceled) {
					closedRefs.add(record.ref);
				}
			}
			// Records are re-read because closing removed sub-contexts and their metadata.
			records = getRecords(localContext, sessionContext);
			if(!keptLinkHistories.isEmpty()) {
				Set linkHistory = (Set)localContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
				// The histories are merged after the outer context's own entries into a new
				// insertion-ordered set and stored unmodifiable.
				linkHistory = linkHistory != null? new LinkedHashSet(linkHistory) : new LinkedHashSet();
				for(Iterator iter = keptLinkHistories.iterator(); iter.hasNext();) {
					linkHistory.addAll((Set)iter.next());
				}
				localContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", Collections.unmodifiableSet(linkHistory));
			}
		}
		else {
			closedRefs = Collections.EMPTY_LIST;
		}
		
		ScopedId openedRef;
		Map windowParams;
		// Across all sets at most one page may be opened; a second one throws.
		if(actionsList != null && !actionsList.isEmpty()) {
			String foundOpenedPage = null;
			Map foundWindowParams = null;
			for(Iterator iter = actionsList.iterator(); iter.hasNext();) {
				RTXPageActions actions = (RTXPageActions)iter.next();
				if(actions.getOpenedPage() != null) {
					if(foundOpenedPage == null) {
						foundOpenedPage = actions.getOpenedPage();
						foundWindowParams = actions.getWindowParams();
					}
					else {
						throw new RTXException("Found multiple page to open: "+foundOpenedPage+", "+actions.getOpenedPage());
					}
				}
			}
			// A page is not reopened when it already matches the innermost record, because a
			// singleton list is compatible only with the last record; window params are kept even
			// then.
			if(foundOpenedPage != null && getCompatibleRecords(records, Collections.singletonList(foundOpenedPage), moduleContext) == null) {
				openedRef = ScopedId.of(foundOpenedPage, moduleContext);
			}
			else {
				openedRef = null;
			}
			windowParams = foundWindowParams;
		}
		else {
			openedRef = null;
			windowParams = null;
		}

		if(openedRef != null) {
			// The new record stores the sub-contexts open at this moment as its parents, which
			// getAllRecordsInside later tests against shell refs.
			Record record = new Record(openedRef, manager.getOpenSubContexts(localContext, sessionContext));
			Map metadata = new HashMap();
			metadata.put(RECORD_METADATA_KEY, record);
			manager.openSubContext(openedRef, metadata, localContext, sessionContext);
			records = getRecords(localContext, sessionContext);
		}
		
		// When an actual master-page target is set and the reached page is a master page service,
		// depth is measured for that target instead.
		if(localContext.get("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF") != null && getManager().serviceExists(reachedPageRef.getId()) && getManager().isCompatibleServiceType(reachedPageRef.getId(), RTXPageService.class) && getManager().getPageService(reachedPageRef.getId()).isMasterPageService()) {
			reachedPageRef = (ScopedId)localContext.get("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF");
		}
		// Depth is the 1-based position of the reached ref in the records, or 0 when absent.
		// Example: records [A,B,C] and reached B gives depth 2.
		int reachedPageDepth = 0;
		for(int i = 0; i < records.size(); i++) {
			if(((Record)records.get(i)).ref.equals(reachedPageRef)) {
				reachedPageDepth = i+1;
				break;
			}
		}
		// An absent page inside shells falls back to the top shell with depth 100 per shell, so
		// two shells give 200.
		if(reachedPageDepth == 0 && !shells.refs.isEmpty()) {
			reachedPageRef = (ScopedId)shells.refs.get(shells.refs.size()-1);
			reachedPageDepth += shells.refs.size()*100;
		}

		
		// concat keeps the reached page and depth of this newer state.
		DefaultMultiPageState multiPageState = new DefaultMultiPageState(closedRefs, openedRef, windowParams, reachedPageRef, reachedPageDepth);
		if(previousMultiPageState != null) {
			multiPageState = previousMultiPageState.concat(multiPageState);
		}
		return multiPageState;
	}
	
	/**
	 * Saves the starting shells once, completes navigation, then pushes the page just opened, or
	 * repeats the current top shell when nothing opened. On an empty stack with no opening the
	 * push adds nothing, since a null ref is not added. The state is stored for the next
	 * doCompleteNavigation to merge.
	 */
	public void pushShell(ScopedId ref, Map localContext, Map sessionContext) throws RTXException {
		if(ref == null) {
 throw new NullPointerException("ref");
}
		if(!localContext.containsKey(START_SHELLS_PARAMETER)) {
			localContext.put(START_SHELLS_PARAMETER, localContext.get(SHELLS_PARAMETER));
		}

		ModuleContext internalModuleContext = ModuleContext.provideNew(ref.getModuleContextId(), getManager());
		MultiPageState multiPageState = doCompleteNavigation(ref, internalModuleContext, localContext, sessionContext);
		ShellStack shells = new ShellStack(BeanHelper.asString(localContext.get(SHELLS_PARAMETER)));
		ScopedId newShellRef;
		if(multiPageState.getOpenedPage() != null) {
			newShellRef = multiPageState.getOpenedPage();
		}
		else {
			newShellRef = shells.refs.isEmpty()?null:(ScopedId)shells.refs.get(shells.refs.size()-1);
		}
		shells = shells.push(newShellRef);
		localContext.put(SHELLS_PARAMETER, shells.toString());
		localContext.remove("com.cyderex.rtx.PAGE_ACTIONS");
		localContext.put("com.cyderex.rtx.MULTI_PAGE_STATE_KEY", multiPageState);
	}
	
	/**
	 * Replaces any recorded actions with one 'certain close' set covering every trailing record
	 * inside ref or outerRef, completes navigation, and marks any opening in the result as
	 * canceled.
	 */
	public void popShell(ScopedId ref, ScopedId outerRef, ModuleContext internalModuleContext, Map localContext, Map sessionContext) throws RTXException {
		if(ref == null) {
 throw new NullPointerException("ref");
}
		if(!localContext.containsKey(START_SHELLS_PARAMETER)) {
			localContext.put(START_SHELLS_PARAMETER, localContext.get(SHELLS_PARAMETER));
		}

		RTXPageActions exitActions = createShellExitActions(ref, outerRef, localContext, sessionContext);
		localContext.put("com.cyderex.rtx.PAGE_ACTIONS", Collections.singletonList(exitActions));
		MultiPageState multiPageState = doCompleteNavigation(ref, internalModuleContext, localContext, sessionContext);
		((DefaultMultiPageState)multiPageState).cancelOpening();

		//Mark the opening operation as canceled if still recorded.
		List records = getRecords(localContext, sessionContext);
		if(!records.isEmpty()) {
			Record record = (Record)records.get(records.size()-1);
			// The innermost record is marked canceled only when it is this shell and the merged
			// state opened it.
			if(ref.equals(record.ref) && ref.equals(multiPageState.getOpenedPage()) && ((DefaultMultiPageState)multiPageState).isOpeningCanceled()) {
				record.openingCanceled = true;
			}
		}
		
		ShellStack shells = new ShellStack(BeanHelper.asString(localContext.get(SHELLS_PARAMETER)));
		// Popping is skipped on an empty stack, since pop would otherwise take a sublist ending at
		// -1.
		if(!shells.refs.isEmpty()) {
			shells = shells.pop();
			localContext.put(SHELLS_PARAMETER, shells.toString());
		}
		localContext.remove("com.cyderex.rtx.PAGE_ACTIONS");
		localContext.put("com.cyderex.rtx.MULTI_PAGE_STATE_KEY", multiPageState);
	}
	
	/**
	 * Restores and removes the saved shells value; without a push or pop since the last rollback
	 * it changes nothing.
	 */
	public void roolbackAllShells(Map localContext, Map sessionContext) throws RTXException {
		if(localContext.containsKey(START_SHELLS_PARAMETER)) {
			localContext.put(SHELLS_PARAMETER, localContext.remove(START_SHELLS_PARAMETER));
		}
	}
	
	/**
	 * Collects the page ids of the trailing records whose parents include ref or outerRef,
	 * outermost first; outerRef may be null.
	 */
	private RTXPageActions createShellExitActions(ScopedId ref, ScopedId outerRef, Map localContext, Map sessionContext) throws RTXException {
		List records = getRecords(localContext, sessionContext);
		List closedRecords = getAllRecordsInside(records, ref, outerRef);
		List closedPages = new ArrayList();
		for(Iterator iter = closedRecords.iterator(); iter.hasNext();) {
			closedPages.add(((Record)iter.next()).ref.getId());
		}
		return new CertainClosePageActions(closedPages);
	}
	
	/**
	 * Action set with exactly one actual (non-prepare) closed-page list and no page to open.
	 */
	private static final class CertainClosePageActions implements RTXPageActions {
		
		private final List closedPages;
		
		CertainClosePageActions(List closedPages) {
			this.closedPages = closedPages;
		}

		
		@Override
		public List getClosedPagesLists() {
			return Collections.singletonList(closedPages);
		}
		
		@Override
		public boolean isClosedPagePrepare() {
			return false;
		}
		
		@Override
		public String getOpenedPage() {
			return null;
		}
		
		@Override
		public Map getWindowParams() {
			return null;
		}
		
	}
	
	/**
	 * Wrapping is idempotent for the same wrapper page; an already wrapped state with another
	 * wrapper throws.
	 */
	public MultiPageState wrapMultiPage(MultiPageState multiPageState, ScopedId wrapperPageRef) throws RTXException {
		if(wrapperPageRef == null) {
 throw new NullPointerException("ancestorPageRef");
}
		if(multiPageState instanceof WrappedMultiPageState) {
			WrappedMultiPageState wrappedMPS = (WrappedMultiPageState)multiPageState;
			if(!wrapperPageRef.equals(wrappedMPS.wrapperPage)) {
 throw new RTXException("Multi-page state is already wrapped in another page");
}
			return multiPageState;
		}
		return new WrappedMultiPageState((DefaultMultiPageState)multiPageState, wrapperPageRef);
	}
	
	private List getRecords(Map localContext, Map sessionContext) throws RTXException {
		SubContextManagerService manager = getSubContextManager();
		return manager.getMetadataValues(RECORD_METADATA_KEY, localContext, sessionContext);
	}
	
	/**
	 * Keeps, in input order, each pages list that matches the tail of the records.
	 */
	private List filterCompatiblePages(List records, List pagesLists, ModuleContext moduleContext) {
		List result = new ArrayList();
		for(Iterator iter = pagesLists.iterator(); iter.hasNext();) {
			List pages = (List)iter.next();
			if(getCompatibleRecords(records, pages, moduleContext) != null) {
				result.add(pages);
			}
		}
		return result;
	}

	/**
	 * Matches page ids, resolved in the module context, against the last pages.size() records.
	 * Example: records [A,B,C] with ["B","C"] gives offset 1 and returns [B,C]; ["A","C"] returns
	 * null. An empty list returns an empty, non-null list; a list longer than the records returns
	 * null.
	 */
	private List getCompatibleRecords(List records, List pages, ModuleContext moduleContext) {
		if(pages.size() > records.size()) {
			return null;
		}
		int offset = records.size()-pages.size();
		List result = new ArrayList();
		for(int i = 0; i < pages.size(); i++) {
			Record record = (Record)records.get(i+offset);
			ScopedId pageRef = ScopedId.of((String)pages.get(i), moduleContext);
			if(!record.ref.equals(pageRef)) {
				return null;
			}
			result.add(record);
		}
		return result;
	}
	
	private List getAllRecordsInside(List records, ScopedId innerRef) {
		return getAllRecordsInside(records, innerRef, null);
	}
	
	/**
	 * Walks from the innermost record and stops at the first record that lies inside neither ref.
	 * The result is outermost first.
	 */
	private List getAllRecordsInside(List records, ScopedId innerRef1, ScopedId innerRef2) {
		List result = new ArrayList();
		for(ListIterator iter = records.listIterator(records.size()); iter.hasPrevious();) {
			Record record = (Record)iter.previous();
			// Records are contiguous from the innermost end; the first record inside neither ref
			// ends the walk even if outer records would match.
			if(record.parentRefs.contains(innerRef1) || record.parentRefs.contains(innerRef2)) {
				result.add(0, record);
			}
			else {
				break;
			}
		}
		return result;
	}
	
	private SubContextManagerService getSubContextManager() throws RTXException {
		RTXManager manager = getManager();
		// The sub-context manager is looked up by its service id on every call.
		return (SubContextManagerService)manager.getService("_subContextManager", SubContextManagerService.class);
	}

	/**
	 * One opened page: its ref, a snapshot of the sub-contexts open when it was created, and a
	 * flag popShell sets when its opening is canceled.
	 */
	private static final class Record implements Serializable {
		
		private static final long serialVersionUID = -8040469857609899841L;

		final ScopedId ref;
		final List parentRefs;
		boolean openingCanceled = false;
		
		Record(ScopedId pageRef, List parentRefs) {
			this.ref = pageRef;
			// Copied so later changes to the caller's list do not alter the stored parents.
			this.parentRefs = Collections.unmodifiableList(new ArrayList(parentRefs));
		}
		
		public String toString() {
			return ref.toString();
		}
		
	}
	
	/**
	 * Immutable list of shell refs, each written as "id" or "id.moduleContextId", joined by "_".
	 * Example: "a.m1_b" parses to [a in m1, b with no module context]. Splitting on the first "."
	 * only lets the module context id contain dots; a token with an empty id part becomes a null
	 * entry.
	 */
	private static final class ShellStack implements Serializable {
		
		private static final long serialVersionUID = 6049285626192518632L;

		final List refs;
		
		private ShellStack(String s) {
			if(!StringUtils.isEmpty(s)) {
				List refs = new ArrayList();
				String[] refStrings = StringUtils.split(s, "_");
				for(int i = 0; i < refStrings.length; i++) {
					String[] parts = StringUtils.split(refStrings[i], ".", 2);
					if(!StringUtils.isEmpty(parts[0])) {
						refs.add(ScopedId.of(parts[0], parts.length > 1?parts[1]:null));
					}
					else {
						refs.add(null);
					}
				}
				this.refs = Collections.unmodifiableList(refs);
			}
			else {
				this.refs = Collections.EMPTY_LIST;
			}
		}
		
		/**
		 * Adding a null ref leaves the base list unchanged; an empty result shares the empty list.
		 */
		private ShellStack(List baseRefs, ScopedId addedRef) {
			if(baseRefs.isEmpty() && addedRef == null) {
				this.refs = Collections.EMPTY_LIST;
			}
			else {
				List refs = new ArrayList(baseRefs);
				if(addedRef != null) {
					refs.add(addedRef);
				}
				this.refs = Collections.unmodifiableList(refs);
			}
		}
		
		private ShellStack push(ScopedId ref) {
			return new ShellStack(refs, ref);
		}
		
		/**
		 * Drops the top ref; callers check for an empty stack first.
		 */
		private ShellStack pop() {
			return new ShellStack(refs.subList(0, refs.size()-1), null);
		}
		
		/**
		 * Inverse of the parsing constructor; a null entry writes nothing between separators.
		 */
		public String toString() {
			StringBuffer s = new StringBuffer();
			for(Iterator iter = refs.iterator(); iter.hasNext();) {
				ScopedId ref = (ScopedId)iter.next();
				if(s.length() > 0) {
					s.append("_");
				}
				if(ref != null) {
					s.append(ref.getId());
					if(ref.getModuleContextId() != null) {
						s.append(".");
						s.append(ref.getModuleContextId());
					}
				}
			}
			return s.toString();
		}
		
	}
	
	/**
	 * Delegates to the inner state, except that depth 0, meaning the reached page lay in no record
	 * and no shell, is reported as the wrapper page at depth 1. The local depth is passed through
	 * unchanged.
	 */
	private static final class WrappedMultiPageState implements MultiPageState {
		
		private final MultiPageState mps;
		private final ScopedId wrapperPage;
		
		private WrappedMultiPageState(DefaultMultiPageState mps, ScopedId wrapperPage) {
			this.mps = mps;
			this.wrapperPage = wrapperPage;
		}

		@Override
		public List getClosedPages() {
			return mps.getClosedPages();
		}
		
		@Override
		public ScopedId getOpenedPage() {
			return mps.getOpenedPage();
		}

		@Override
		public Map getOpenedWindowParams() {
			return mps.getOpenedWindowParams();
		}

		@Override
		public ScopedId getReachedPage() {
			if(mps.getReachedPageDepth() == 0) {
				return wrapperPage;
			}
			return mps.getReachedPage();
		}
		
		@Override
		public int getReachedPageDepth() {
			if(mps.getReachedPageDepth() == 0) {
				return 1;
			}
			return mps.getReachedPageDepth();
		}

		@Override
		public int getReachedPageLocalDepth() {
			return mps.getReachedPageLocalDepth();
		}

		@Override
		public String toString() {
			return mps.toString()+",Wrapper:"+wrapperPage;
		}
		
	}
	
	private static final class DefaultMultiPageState implements MultiPageState {
		
		private final List closedPages;
		private final ScopedId openedPage;
		private final Map openedWindowParams;
		private final ScopedId reachedPage;
		private final int reachedPageDepth;
		
		/**
		 * Set by popShell; it hides the opened page from concat and marks it in toString.
		 */
		private boolean openingCanceled = false;
		
		private DefaultMultiPageState(List closedPages, ScopedId openedPage, Map openedWindowParams, ScopedId reachedPage, int reachedPageDepth) {
			this.closedPages = closedPages != null? Collections.unmodifiableList(closedPages) : Collections.EMPTY_LIST;
			this.openedPage = openedPage;
			this.openedWindowParams = openedWindowParams;
			this.reachedPage = reachedPage;
			this.reachedPageDepth = reachedPageDepth;
		}
		
		/**
		 * Merges this earlier state with the later mps. A page this state opened and mps closes
		 * cancels out rather than showing as closed. Example: this opened X; mps closes [X,Y] and
		 * opens Z; the result closes earlier pages plus Y and opens Z. Later window params win
		 * when non-null, and the merged state starts uncanceled.
		 */
		private DefaultMultiPageState concat(DefaultMultiPageState mps) throws RTXException {
			if(mps == null) {
				return this;
			}
			Set newClosedPages = new LinkedHashSet(closedPages);
			Set newOpenedPages = new LinkedHashSet();
			
			if(openedPage != null && !this.openingCanceled) {
				newOpenedPages.add(openedPage);
			}
			
			for(Iterator iter = mps.closedPages.iterator(); iter.hasNext();) {
				ScopedId ref = (ScopedId)iter.next();
				boolean wasOpened = newOpenedPages.remove(ref);
				if(!wasOpened) {
					// A canceled opening is not in newOpenedPages, but its later close is still
					// dropped through this comparison.
					wasOpened = ref.equals(openedPage);
				}
				if(!wasOpened) {
					newClosedPages.add(ref);
				}
			}
			
			if(mps.openedPage != null && !mps.openingCanceled) {
				newOpenedPages.add(mps.openedPage);
			}

			// Two different surviving openings cannot be represented in one state.
			if(newOpenedPages.size() > 1) {
				throw new RTXException("Merging multi-page state results in opening multiple pages at once");
			}
			
			Map newOpenedWindowParams = mps.openedWindowParams != null? mps.openedWindowParams : openedWindowParams;
			ScopedId newOpenedPage = newOpenedPages.isEmpty()?null : (ScopedId)newOpenedPages.iterator().next();
			return new DefaultMultiPageState(new ArrayList(newClosedPages), newOpenedPage, newOpenedWindowParams, mps.reachedPage, mps.reachedPageDepth);
		}
		
		@Override
		public List getClosedPages() {
			return closedPages;
		}
		
		@Override
		public ScopedId getOpenedPage() {
			return openedPage;
		}
		
		@Override
		public Map getOpenedWindowParams() {
			return openedWindowParams;
		}
		
		@Override
		public ScopedId getReachedPage() {
			return reachedPage;
		}
		
		@Override
		public int getReachedPageDepth() {
			return reachedPageDepth;
		}
		
		@Override
		public int getReachedPageLocalDepth() {
			// Without a wrapper, local depth and depth are the same.
			return getReachedPageDepth();
		}
		
		void cancelOpening() {
			openingCanceled = true;
		}
		
		boolean isOpeningCanceled() {
			return openingCanceled;
		}
		
		@Override
		public String toString() {
			// Produces, for example, "Closed:[a],Opened:b(canceled),Reached:c(2-deep)".
			StringBuffer s = new StringBuffer();
			if(!getClosedPages().isEmpty()) {
				s.append("Closed:"+getClosedPages());
				s.append(",");
			}
			if(getOpenedPage() != null) {
				s.append("Opened:"+getOpenedPage());
				if(this.openingCanceled) {
					s.append("(canceled)");
				}
				s.append(",");
			}
			s.append("Reached:");
			s.append(getReachedPage());
			s.append("(");
			s.append(getReachedPageDepth());
			s.append("-deep)");
			return s.toString();
		}

	}
	
	/**
	 * Result of one navigation: closed pages, at most one opened page with its window params, and
	 * the reached page with its depth.
	 */
	public static interface MultiPageState {
		
		public List getClosedPages();
		
		public ScopedId getOpenedPage();
		
		public Map getOpenedWindowParams();
		
		public ScopedId getReachedPage();
		
		public int getReachedPageDepth();
		
		public int getReachedPageLocalDepth();

	}
}
