/*
 * Tracks the pages opened as sub-contexts as a stack of records and, for each navigation, works
 * out which records to close, which single page to open and where the reached page sits.
 * executeActions stores up to two PageActions sets in request scope, and doCompleteNavigation
 * (reached through completeNavigation, pushShell or popShell) consumes them, closes records
 * top-down and opens at most one page through SubContextManagerService. The result is a
 * MultiPageState that is merged with any earlier state of the same request. A separate shell stack
 * is kept as a string in the "shells" request parameter; pushShell and popShell rewrite it, and
 * roolbackAllShells restores the value saved at the first push or pop.
 */
package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.model.ModelService;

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

public class MultiPageManagerService extends AbstractService {
	public static final String RTX_KEY = "_multiPageManager";

	/**
	 * Holds the shell stack in the form written by ShellStack.toString, e.g. "A.m1_B.m1".
	 */
	private static final String SHELLS_PARAMETER = "shells";

	/**
	 * Copy of the shells parameter taken before the first push or pop of the request, which
	 * roolbackAllShells puts back.
	 */
	private static final String START_SHELLS_PARAMETER = "com.cyderex.rtx.core.MultiPageManagerService.START_SHELLS_PARAMETER";

	/**
	 * Each opened sub-context carries its Record under this metadata key; getRecords reads them
	 * back and the code treats index 0 as the bottom of the stack.
	 */
	private static final String RECORD_METADATA_KEY = "com.cyderex.rtx.core.MultiPageManagerService.RECORD";

	public MultiPageManagerService(String id, RTXManager manager, Element descr) throws RTXException {
		super(id, manager, descr);
		ModelService ms = getManager().getModelService();
		// The shell stack lives in a request parameter, so it is registered with the model service
		// as a link-preserved parameter.
		ms.addLinkPreservedParameter(SHELLS_PARAMETER, true);
	}

	/**
	 * Records one set of page actions for the current request; a prepare set whose closed-page
	 * lists match the top of the stack also peeks into the sub-context that would be closed first.
	 */
	public void executeActions(PageActions actions, ModuleContext moduleContext, NavigationContext context)
			throws RTXException {
		if (actions == null) {
			throw new NullPointerException("actions");
		}

		List actionsList = (List) context.get("com.cyderex.rtx.PAGE_ACTIONS", Scope.REQUEST);
		if (actionsList == null) {
			context.set("com.cyderex.rtx.PAGE_ACTIONS", actionsList = new ArrayList(), Scope.REQUEST);
		}
		// The request list holds at most two sets: the first call creates it (size 0), the second
		// brings it to 2, and a third call throws here.
		if (actionsList.size() >= 2) {
			throw new RTXException("Unable to record more than two sets of page actions. Current sets are: " + actionsList
					+ ". New set would be: " + actions);
		}
		actionsList.add(actions);

		if (actions.isClosedPagePrepare() && !actions.getClosedPagesLists().isEmpty()) {

			List records = getRecords(context);
			// Keeps only the lists whose pages match the topmost records exactly.
			List ccpls = filterCompatiblePages(records, actions.getClosedPagesLists(), moduleContext);

			List longestClosedPages = null;
			if (!ccpls.isEmpty()) {
				for (Iterator iter = ccpls.iterator(); iter.hasNext();) {
					List pages = (List) iter.next();
					// Strict comparison, so among lists of equal length the first one wins.
					if (longestClosedPages == null || pages.size() > longestClosedPages.size()) {
						longestClosedPages = pages;
					}
				}
			}

			if (longestClosedPages != null && !longestClosedPages.isEmpty()) {

				// The list passed filterCompatiblePages, so this is non-null; element 0 is the
				// lowest record to be closed, e.g. records [A,B,C] and list [B,C] give [B,C] and a
				// peek into B.
				List cr = getCompatibleRecords(records, longestClosedPages, moduleContext);
				ScopedId peekRef = ((Record) cr.get(0)).ref;
				SubContextManagerService manager = getSubContextManager();
				manager.peekToSubContext(peekRef, context);

			}
		}
	}

	public MultiPageState completeNavigation(ScopedId reachedPageRef, NavigationContext context) throws RTXException {
		if (reachedPageRef == null) {
			throw new NullPointerException("reachedPageRef");
		}
		// Resolves the module context from the reached page's own module context id.
		ModuleContext moduleContext = ModuleContext.provideNew(reachedPageRef.getModuleContextId(), getManager());
		return doCompleteNavigation(reachedPageRef, moduleContext, context);
	}

	private MultiPageState doCompleteNavigation(ScopedId reachedPageRef, ModuleContext moduleContext,
			NavigationContext context) throws RTXException {

		ScopedContext request = context.getRequestContext();
		SubContextManagerService manager = getSubContextManager();

		ShellStack shells = new ShellStack(request.getString(SHELLS_PARAMETER));
		List<Object> records = getRecords(context);

		// Removing the actions consumes them, so a later completion in the same request does not
		// reapply them.
		List<PageActions> actionsList = (List<PageActions>) request.remove("com.cyderex.rtx.PAGE_ACTIONS");
		// Any state already produced in this request is cleared from the status and merged in
		// front of the new state at the end.
		MultiPageState previousMultiPageState = context.getStatus().getMultiPageState();
		if (previousMultiPageState != null) {
			((ModifiableNavigationStatus) context.getStatus()).setMultiPageState(null);
		}

		// establish which list of pages to start closing from
		List closedRecords;
		if (actionsList != null && !actionsList.isEmpty()) {

			boolean prepareFound = false;
			boolean actualFound = false;
			// A set, so contains below compares whole lists by equality.
			Set preparedClosedPages = new HashSet();
			List actualClosedPages = new ArrayList();
			for (Iterator iter = actionsList.iterator(); iter.hasNext();) {
				PageActions actions = (PageActions) iter.next();
				if (actions.isClosedPagePrepare()) {
					preparedClosedPages.addAll(actions.getClosedPagesLists());
					prepareFound = true;
				} else {
					actualClosedPages.addAll(actions.getClosedPagesLists());
					actualFound = true;
				}
			}
			// With no actual close set the empty list is the only candidate; it matches any stack
			// and closes nothing, but when prepare sets exist it is accepted only if an empty list
			// was also prepared, otherwise the exception below is thrown.
			if (!actualFound) {
				actualClosedPages.add(Collections.EMPTY_LIST);
			}

			List longestClosedRecords = null;
			for (Iterator iter = actualClosedPages.iterator(); iter.hasNext();) {
				List pages = (List) iter.next();
				// When prepare sets exist, an actual list is used only if the same list was
				// prepared; the longest one that matches the top of the stack wins.
				if (!prepareFound || preparedClosedPages.contains(pages)) {
					List cr = getCompatibleRecords(records, pages, moduleContext);
					if (cr != null) {
						if (longestClosedRecords == null || cr.size() > longestClosedRecords.size()) {
							longestClosedRecords = cr;
						}
					}

				}
			}
			if (longestClosedRecords == null) {
				throw new RTXException("Found no actual list of pages to close. Records are: " + records
						+ " Prepared closed pages are: " + preparedClosedPages);
			}
			closedRecords = longestClosedRecords;

		} else {

			// Without actions, everything opened inside the deepest shell is closed, or the whole
			// stack when there is no shell.
			if (!shells.refs.isEmpty()) {
				ScopedId deepestShell = shells.refs.get(shells.refs.size() - 1);
				// E.g. A(parents []), B(parents [A]), C(parents [A,B]) with deepest shell A:
				// walking down collects C and B, stops at A, and gives [B,C].
				closedRecords = getAllRecordsInside(records, deepestShell);
			} else {
				closedRecords = new ArrayList<Object>(records);
			}
		}

		// close pages
		List<ScopedId> closedRefs;
		if (!closedRecords.isEmpty()) {
			closedRefs = new ArrayList<ScopedId>();
			List<Set> keptLinkHistories = new ArrayList<Set>();
			// Walks from the top down so inner sub-contexts are closed before the ones they were
			// opened inside.
			for (ListIterator<Record> i = closedRecords.listIterator(closedRecords.size()); i.hasPrevious();) {
				// The status's operation chain link history is captured before each close and
				// every captured id is registered again after the loop.
				Set linkHistory = context.getStatus().getOperationChainLinkHistory();
				if (linkHistory != null) {
					keptLinkHistories.add(0, linkHistory);
				}
				Record record = i.previous();
				manager.closeSubContext(record.ref, context);
				// Records whose opening was canceled by popShell are closed but not reported as
				// closed.
				if (!record.openingCanceled) {
					closedRefs.add(record.ref);
				}
			}
			// Re-read because closing changed the sub-context metadata.
			records = getRecords(context);
			if (!keptLinkHistories.isEmpty()) {
				for (Set linkHistory : keptLinkHistories) {
					for (String linkId : ((Set<String>) linkHistory)) {
						((ModifiableNavigationStatus) context.getStatus()).registerOperationChainLink(linkId);
					}
				}
			}

		} else {
			closedRefs = Collections.emptyList();
		}

		// make list of pages to open
		String foundOpenedPage = null;
		Map foundWindowParams = null;
		// Only one action set may name a page to open; a second one throws.
		if (actionsList != null && !actionsList.isEmpty()) {
			for (Iterator iter = actionsList.iterator(); iter.hasNext();) {
				PageActions actions = (PageActions) iter.next();
				if (actions.getOpenedPage() != null) {
					if (foundOpenedPage == null) {
						foundOpenedPage = actions.getOpenedPage();
						foundWindowParams = actions.getWindowParams();
					} else {
						throw new RTXException("Found multiple page to open: " + foundOpenedPage + ", "
								+ actions.getOpenedPage());
					}
				}
			}
		}

		ScopedId openedRef;
		Map openedWindowParams;
		// The page is opened only when it is not already the top record; its window parameters are
		// passed on either way.
		if (foundOpenedPage != null && getCompatibleRecords(records, Collections.singletonList(foundOpenedPage), moduleContext) == null ) {
			openedRef=ScopedId.of(foundOpenedPage, moduleContext);
			openedWindowParams = foundWindowParams;
		} else {
			openedRef=null;
			openedWindowParams = foundWindowParams;
		}

		// open page if required
		if (openedRef != null) {
			// The record keeps the sub-contexts open at this moment as its parents, which
			// getAllRecordsInside uses later.
			Record record = new Record(openedRef, manager.getOpenSubContexts(context));
			Map metadata = new HashMap();
			metadata.put(RECORD_METADATA_KEY, record);
			manager.openSubContext(openedRef, metadata, context);
			records = getRecords(context);
		}

		// When the reached page is a master page service and the status has an actual target, that
		// target is reported as the reached page.
		if (context.getStatus().getActualPageTargetRef() != null && getManager().serviceExists(reachedPageRef.getId())
				&& getManager().isCompatibleServiceType(reachedPageRef.getId(), PageService.class)
				&& (getManager().getPageService(reachedPageRef.getId()).isMasterPageService())) {
			reachedPageRef = context.getStatus().getActualPageTargetRef();
		}

		// determine page position in stack
		int reachedPageDepth = 0;
		// Depth is the 1-based position from the bottom of the stack; it stays 0 when the page is
		// not on it.
		for (int i = 0; i < records.size(); i++) {
			if (((Record) records.get(i)).ref.equals(reachedPageRef)) {
				reachedPageDepth = i + 1;
				break;
			}
		}
		// E.g. a page not on the stack with two shells is reported as the deepest shell at depth
		// 200.
		if (reachedPageDepth == 0 && !shells.refs.isEmpty()) {
			reachedPageRef = shells.refs.get(shells.refs.size() - 1);
			reachedPageDepth += shells.refs.size() * 100;
		}

		DefaultMultiPageState multiPageState = new DefaultMultiPageState(closedRefs, openedRef, openedWindowParams,
				reachedPageRef, reachedPageDepth);
		if (previousMultiPageState instanceof DefaultMultiPageState) {
			multiPageState = ((DefaultMultiPageState) previousMultiPageState).concat(multiPageState);
		}
		return multiPageState;
	}

	/**
	 * Completes navigation up to the given shell page, then pushes the opened page, or the current
	 * top shell when nothing was opened, onto the shell stack and stores the resulting state on
	 * the status.
	 */
	public void pushShell(ScopedId ref, NavigationContext context) throws RTXException {
		if (ref == null) {
			throw new NullPointerException("ref");
		}

		ScopedContext request = context.getRequestContext();
		// Only the first push or pop of the request saves the starting stack.
		if (!request.containsKey(START_SHELLS_PARAMETER)) {
			request.set(START_SHELLS_PARAMETER, request.get(SHELLS_PARAMETER));
		}
		ModuleContext internalModuleContext = ModuleContext.provideNew(ref.getModuleContextId(), getManager());
		MultiPageState multiPageState = doCompleteNavigation(ref, internalModuleContext, context);

		// retrieve the current (now definitive) shell stack and push new elem
		// into it
		ShellStack shells = new ShellStack(request.getString(SHELLS_PARAMETER));
		ScopedId newShellRef;
		if (multiPageState.getOpenedPage() != null) {
			newShellRef = multiPageState.getOpenedPage();
		} else {
			newShellRef = shells.refs.isEmpty() ? null : shells.refs.get(shells.refs.size() - 1);
		}
		// E.g. "A" with opened page B becomes "A_B"; with nothing opened it becomes "A_A"; an
		// empty stack with nothing opened stays empty, because pushing null adds nothing.
		shells = shells.push(newShellRef);
		request.set(SHELLS_PARAMETER, shells.toString());
		request.remove("com.cyderex.rtx.PAGE_ACTIONS");

		// store multi-page state
		((ModifiableNavigationStatus) context.getStatus()).setMultiPageState(multiPageState);
	}

	/**
	 * Closes what was opened inside ref or outerRef as the only action set of this completion,
	 * marks the resulting opening as canceled and pops one shell.
	 */
	public void popShell(ScopedId ref, ScopedId outerRef, ModuleContext internalModuleContext,
			NavigationContext context) throws RTXException {
		if (ref == null) {
			throw new NullPointerException("ref");
		}

		ScopedContext request = context.getRequestContext();
		if (!request.containsKey(START_SHELLS_PARAMETER)) {
			request.set(START_SHELLS_PARAMETER, request.get(SHELLS_PARAMETER));
		}
		PageActions exitActions = createShellExitActions(ref, outerRef, context);
		// Replaces any recorded action sets, so prepare sets take no part and the exit list is
		// used whenever it matches the top of the stack.
		request.set("com.cyderex.rtx.PAGE_ACTIONS", Collections.singletonList(exitActions));
		MultiPageState multiPageState = doCompleteNavigation(ref, internalModuleContext, context);
		((DefaultMultiPageState) multiPageState).cancelOpening();

		// mark the record's opening as canceled
		List records = getRecords(context);
		// If the top record is ref and this state opened it, the record is flagged so that a later
		// close does not report it.
		if (!records.isEmpty()) {
			Record record = (Record) records.get(records.size() - 1);
			if (ref.equals(record.ref) && ref.equals(multiPageState.getOpenedPage())
					&& ((DefaultMultiPageState) multiPageState).isOpeningCanceled()) {
				record.openingCanceled = true;
			}
		}

		// pop elem from shell stack
		ShellStack shells = new ShellStack(request.getString(SHELLS_PARAMETER));
		// Pop drops the last element, so it is only called on a non-empty stack.
		if (!shells.refs.isEmpty()) {
			shells = shells.pop();
			request.set(SHELLS_PARAMETER, shells.toString());
		}
		request.remove("com.cyderex.rtx.PAGE_ACTIONS");

		// store multi-page state
		((ModifiableNavigationStatus) context.getStatus()).setMultiPageState(multiPageState);
	}

	/**
	 * Restores the shell stack saved by the first push or pop and removes the saved copy, so a
	 * second call changes nothing.
	 */
	public void roolbackAllShells(NavigationContext context) throws RTXException {
		ScopedContext request = context.getRequestContext();
		if (request.containsKey(START_SHELLS_PARAMETER)) {
			request.set(SHELLS_PARAMETER, request.remove(START_SHELLS_PARAMETER));
		}
	}

	private PageActions createShellExitActions(ScopedId ref, ScopedId outerRef, NavigationContext context)
			throws RTXException {
		List records = getRecords(context);
		List closedRecords = getAllRecordsInside(records, ref, outerRef);

		List closedPages = new ArrayList();
		for (Iterator iter = closedRecords.iterator(); iter.hasNext();) {
			// Only ids are kept; doCompleteNavigation re-resolves them against the module context
			// it receives, so records match only within that context.
			closedPages.add(((Record) iter.next()).ref.getId());
		}

		return new CertainClosePageActions(closedPages);
	}

	/**
	 * An actual close set with exactly one list and no page to open.
	 */
	private static final class CertainClosePageActions implements PageActions {
		private final List closedPages;

		CertainClosePageActions(List closedPages) {
			this.closedPages = closedPages;
		}

		public List getClosedPagesLists() {
			return Collections.singletonList(closedPages);
		}

		public boolean isClosedPagePrepare() {
			return false;
		}

		public String getOpenedPage() {
			return null;
		}

		public Map getWindowParams() {
			return null;
		}
	}

	/**
	 * Wrapping is idempotent for the same wrapper page; wrapping an already wrapped state in a
	 * different page throws.
	 */
	public MultiPageState wrapMultiPage(MultiPageState multiPageState, ScopedId wrapperPageRef) throws RTXException {
		if (wrapperPageRef == null) {
			throw new NullPointerException("ancestorPageRef");
		}
		if (multiPageState instanceof WrappedMultiPageState) {
			WrappedMultiPageState wrappedMPS = (WrappedMultiPageState) multiPageState;
			if (wrapperPageRef.equals(wrappedMPS.wrapperPage)) {
				return multiPageState;
			} else {
				throw new RTXException("Multi-page state is already wrapped in another page");
			}
		}
		return new WrappedMultiPageState((DefaultMultiPageState) multiPageState, wrapperPageRef);
	}

	private List<Object> getRecords(NavigationContext context) throws RTXException {
		SubContextManagerService cm = getSubContextManager();
		return cm.getMetadataValues(RECORD_METADATA_KEY, context);
	}

	private List<List<String>> filterCompatiblePages(List records, List pagesLists, ModuleContext moduleContext) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (Iterator iter = pagesLists.iterator(); iter.hasNext();) {
			List pages = (List) iter.next();
			List cr = getCompatibleRecords(records, pages, moduleContext);
			if (cr != null) {
				result.add(pages);
			}
		}
		return result;
	}

	/**
	 * Aligns the pages with the top of the stack and returns the matched records bottom-first, or
	 * null on any mismatch; e.g. records [A,B,C] with [B,C] give [B,C], [A,C] gives null, an empty
	 * list gives an empty result.
	 */
	private List getCompatibleRecords(List records, List pages, ModuleContext moduleContext) {
		if (pages.size() > records.size()) {
			return null;
		}
		int offset = records.size() - pages.size();
		List result = new ArrayList();
		for (int i = 0; i < pages.size(); i++) {
			Record record = (Record) records.get(i + offset);
			ScopedId pageRef = ScopedId.of((String) pages.get(i), moduleContext);
			if (record.ref.equals(pageRef)) {
				result.add(record);
			} else {
				return null;
			}
		}
		return result;
	}

	private List getAllRecordsInside(List records, ScopedId innerRef) {
		return getAllRecordsInside(records, innerRef, null);
	}

	/**
	 * Walks from the top of the stack and collects records until one is found that was not opened
	 * inside either ref. The result is bottom-first.
	 */
	private List getAllRecordsInside(List records, ScopedId innerRef1, ScopedId innerRef2) {
		List result = new ArrayList();
		for (ListIterator iter = records.listIterator(records.size()); iter.hasPrevious();) {
			Record record = (Record) iter.previous();
			// Stops at the first record outside both refs, so records further down are never
			// collected even if they are inside.
			if (record.parentRefs.contains(innerRef1) || record.parentRefs.contains(innerRef2)) {
				result.add(0, record);
			} else {
				break;
			}
		}
		return result;
	}

	private SubContextManagerService getSubContextManager() throws RTXException {
		return SubContextManagerService.get(getManager());
	}

	/**
	 * One stack entry: the opened page plus an unmodifiable copy of the sub-contexts open when it
	 * was opened; openingCanceled is set only by popShell.
	 */
	private static final class Record implements Serializable {
		private static final long serialVersionUID = -8040469857609899841L;
		final ScopedId ref;
		final List<ScopedId> parentRefs;
		boolean openingCanceled = false;

		Record(ScopedId ref, List<ScopedId> parentRefs) {
			this.ref = ref;
			this.parentRefs = Collections.unmodifiableList(new ArrayList(parentRefs));
		}

		public String toString() {
			return ref.toString();
		}
	}

	/**
	 * Immutable list of shell refs, parsed from and written as "id.moduleContextId" items joined
	 * by "_".
	 */
	private static final class ShellStack implements Serializable {
		private static final long serialVersionUID = 6049285626192518632L;
		final List<ScopedId> refs;

		private ShellStack(String s) {
			if (!StringUtils.isEmpty(s)) {
				List<ScopedId> scopedIdList = new ArrayList<ScopedId>();
				String[] refStrings = StringUtils.split(s, "_");
				for (int i = 0; i < refStrings.length; i++) {
					// A limit of 2 splits at the first dot only, so the id ends there and the rest
					// is the module context id.
					String[] fileds = StringUtils.split(refStrings[i], ".", 2);
					if (!StringUtils.isEmpty(fileds[0])) {
						scopedIdList.add(ScopedId.of(fileds[0], fileds.length > 1 ? fileds[1] : null));
					} else {
						scopedIdList.add(null);
					}
				}
				refs = Collections.unmodifiableList(scopedIdList);
			} else {
				refs = Collections.emptyList();
			}
		}

		private ShellStack(List<ScopedId> baseRefs, ScopedId addedRef) {
			// Adding null to an empty stack gives an empty stack; adding null to a non-empty one
			// leaves it unchanged.
			if (baseRefs.isEmpty() && addedRef == null) {
				refs = Collections.emptyList();
			} else {
				List<ScopedId> l = new ArrayList<ScopedId>(baseRefs);
				if (addedRef != null) {
					l.add(addedRef);
				}
				refs = Collections.unmodifiableList(l);
			}
		}

		private ShellStack push(ScopedId ref) {
			return new ShellStack(refs, ref);
		}

		private ShellStack pop() {
			return new ShellStack(refs.subList(0, refs.size() - 1), null);
		}

		public String toString() {
			StringBuffer s = new StringBuffer();
			for (Iterator iter = refs.iterator(); iter.hasNext();) {
				ScopedId ref = (ScopedId) iter.next();
				if (s.length() > 0) {
					s.append("_");
				}
				if (ref != null) {
					s.append(ref.getId());
					if (ref.getModuleContextId() != null) {
						s.append(".");
						s.append(ref.getModuleContextId());
					}
				}
			}
			return s.toString();
		}
	}

	/**
	 * Outcome of a navigation: closed and opened pages, window parameters of the opened page, and
	 * the reached page with its depth on the stack.
	 */
	public static interface MultiPageState extends Serializable {
		public List getClosedPages();

		public ScopedId getOpenedPage();

		public Map getOpenedWindowParams();

		public ScopedId getReachedPage();

		public int getReachedPageDepth();

		public int getReachedPageLocalDepth();
	}

	private static final class DefaultMultiPageState implements MultiPageState {
		private static final long serialVersionUID = 1L;

		private final List<ScopedId> closedPages;
		private final ScopedId openedPage;
		private final Map openedWindowParams;
		private final ScopedId reachedPage;
		private final int reachedPageDepth;
		private boolean openingCanceled = false;

		private DefaultMultiPageState(List closedPages, ScopedId openedPage, Map openedWindowParams,
				ScopedId reachedPage, int reachedPageDepth) {
			this.closedPages = closedPages != null ? Collections.unmodifiableList(closedPages) : Collections
					.<ScopedId> emptyList();
			this.openedPage = openedPage;
			this.openedWindowParams = openedWindowParams;
			this.reachedPage = reachedPage;
			this.reachedPageDepth = reachedPageDepth;
		}

		/**
		 * Merges a later step into this one, e.g. this closed [X] and opened P, later closed [P,Y]
		 * and opened Q: P cancels out, giving closed [X,Y] and opened Q; reached page and depth
		 * come from the later step, and its window parameters win when non-null.
		 */
		private DefaultMultiPageState concat(DefaultMultiPageState mps) throws RTXException {
			if (mps == null) {
				return this;
			}
			Set<ScopedId> newClosedPages = new LinkedHashSet<ScopedId>(closedPages);
			Set<ScopedId> newOpenedPages = new LinkedHashSet<ScopedId>();
			if (openedPage != null && !openingCanceled) {
				newOpenedPages.add(openedPage);
			}

			for (Iterator iter = mps.closedPages.iterator(); iter.hasNext();) {
				ScopedId ref = (ScopedId) iter.next();
				boolean wasOpened = newOpenedPages.remove(ref);
				// A canceled opening still counts as opened here, so closing that page again is
				// not reported.
				wasOpened = wasOpened || ref.equals(openedPage);
				if (!wasOpened) {
					newClosedPages.add(ref);
				}
			}

			if (mps.openedPage != null && !mps.openingCanceled) {
				newOpenedPages.add(mps.openedPage);
			}

			// Both steps opening a page without the later closing the earlier one is rejected.
			if (newOpenedPages.size() > 1) {
				throw new RTXException("Merging multi-page state results in opening multiple pages at once");
			}

			Map newOpenedWindowParams = mps.openedWindowParams != null ? mps.openedWindowParams : openedWindowParams;
			ScopedId newOpenedPage = newOpenedPages.isEmpty() ? null : (ScopedId) newOpenedPages.iterator().next();
			return new DefaultMultiPageState(new ArrayList<ScopedId>(newClosedPages), newOpenedPage,
					newOpenedWindowParams, mps.reachedPage, mps.reachedPageDepth);
		}

		public List getClosedPages() {
			return closedPages;
		}

		public ScopedId getOpenedPage() {
			return openedPage;
		}

		public Map getOpenedWindowParams() {
			return openedWindowParams;
		}

		public ScopedId getReachedPage() {
			return reachedPage;
		}

		public int getReachedPageDepth() {
			return reachedPageDepth;
		}

		/**
		 * Same as the depth here; the wrapper forwards this value while replacing depth 0.
		 */
		public int getReachedPageLocalDepth() {
			return getReachedPageDepth();
		}

		void cancelOpening() {
			openingCanceled = true;
		}

		boolean isOpeningCanceled() {
			return openingCanceled;
		}

		public String toString() {
			StringBuffer s = new StringBuffer();
			if (!getClosedPages().isEmpty()) {
				s.append("Closed:" + getClosedPages());
				s.append(",");
			}
			if (getOpenedPage() != null) {
				s.append("Opened:" + getOpenedPage());
				if (openingCanceled) {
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
	 * Delegates to a default state but reports the wrapper page at depth 1 when the reached page
	 * was not found on the stack (depth 0).
	 */
	private static final class WrappedMultiPageState implements MultiPageState {
		private static final long serialVersionUID = 1L;

		private final MultiPageState mps;
		private final ScopedId wrapperPage;

		private WrappedMultiPageState(DefaultMultiPageState mps, ScopedId wrapperPage) {
			this.mps = mps;
			this.wrapperPage = wrapperPage;
		}

		public List getClosedPages() {
			return mps.getClosedPages();
		}

		public ScopedId getOpenedPage() {
			return mps.getOpenedPage();
		}

		public Map getOpenedWindowParams() {
			return mps.getOpenedWindowParams();
		}

		public ScopedId getReachedPage() {
			if (mps.getReachedPageDepth() == 0) {
				return wrapperPage;
			}
			return mps.getReachedPage();
		}

		public int getReachedPageDepth() {
			if (mps.getReachedPageDepth() == 0) {
				return 1;
			}
			return mps.getReachedPageDepth();
		}

		public int getReachedPageLocalDepth() {
			return mps.getReachedPageLocalDepth();
		}

		public String toString() {
			return mps.toString() + ",Wrapper:" + wrapperPage;
		}

	}
}
