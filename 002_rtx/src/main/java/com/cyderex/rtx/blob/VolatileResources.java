/*
 * Tracks temporary files and VolatileResource objects in a set stored under the key
 * "com.cyderex.rtx.VOLATILE_RESOURCES" in a scoped context, and deletes them later. register adds
 * entries to the session-scoped set, mergeVolatileResources copies one context's entries into
 * another's, and deleteVolatileResources walks a context's set and deletes each entry. Only the
 * VOLATILE_SESSION duration has a set; resources registered with any other duration are not
 * recorded.
 */
package com.cyderex.rtx.blob;

import com.cyderex.data.blob.VolatileResource;
import com.cyderex.data.model.Duration;
import com.cyderex.log.Log;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class VolatileResources {

	private VolatileResources() {
		// Not instantiable
	}
	
	
	public static void register(NavigationContext context, VolatileResource ... volatileResource) {
		if (volatileResource == null) {
			return;
		}
		
		for (VolatileResource res: volatileResource) {
			// Each resource is filed under its own duration, so a mixed batch may be only partly
			// recorded.
			Set<Object> resources = getVolatileResources(context, res.getDuration());
			if (resources != null) {
				resources.add(res);
			}
		}
	}
	
	public static void register(NavigationContext context, File volatileFile) {
		register(context, volatileFile, Duration.VOLATILE_SESSION);
	}
	
	public static void register(NavigationContext context, File volatileFile, Duration duration) {
		// Requested for every file whatever its duration, so the JVM removes the file on exit even
		// if no set records it.
		volatileFile.deleteOnExit();
		
		Set<Object> resources = getVolatileResources(context, duration);
		if (resources != null) {
			resources.add(volatileFile);
		}
	}
	
	public static void mergeVolatileResources(ScopedContext sourceScopedCtx, ScopedContext targetScopedCtx) {
		// Returning early when both are the same context avoids copying a set into itself.
		if(sourceScopedCtx == targetScopedCtx) {
			return;
		}
		Set<Object> sourceVolatileResources = (Set<Object>) sourceScopedCtx.get("com.cyderex.rtx.VOLATILE_RESOURCES");
		if(sourceVolatileResources == null || sourceVolatileResources.isEmpty()) {
			return;
		}
		Set<Object> targetVolatileResources = (Set<Object>) targetScopedCtx.get("com.cyderex.rtx.VOLATILE_RESOURCES");
		// The target set is created on first need and stored back, so later lookups in that
		// context see the merged entries.
		if(targetVolatileResources == null) {
			targetVolatileResources = new HashSet<Object>();
			targetScopedCtx.set("com.cyderex.rtx.VOLATILE_RESOURCES", targetVolatileResources);
		}
		targetVolatileResources.addAll(sourceVolatileResources);
	}
	
	public static void deleteVolatileResources(ScopedContext scopedContext, Log log) {
		Set<Object> volatileResources = (Set<Object>) scopedContext.get("com.cyderex.rtx.VOLATILE_RESOURCES");
		if (volatileResources == null) {
			return;
		}
		
		// Entries that are neither a VolatileResource nor a File are converted to a string and
		// treated as a file path; the set itself is left unchanged after deletion.
		for (Object resource: volatileResources) {
			if (resource instanceof VolatileResource) {
				((VolatileResource) resource).delete();
			} else if (resource instanceof File) {
				deleteFile((File) resource, log);
			} else if (resource != null) {
				String resourcePath = BeanHelper.asString(resource);
				if (!StringUtils.isBlank(resourcePath)) {
					deleteFile(new File(resourcePath), log);
				}
			}
		}
	}
	
	private static void deleteFile(File volatileFile, Log log) {
		if (volatileFile == null || !volatileFile.exists()) {
			return;
		}
		try {
		    boolean res = volatileFile.delete();
		    // Failures are logged, never thrown, so one undeletable file does not stop deletion of
		    // the rest.
		    if (!res ) {
		    	log.error("Unable to delete file: " + volatileFile.getAbsolutePath());
		    } else {
				log.debug("Delete file : "+ volatileFile.getAbsolutePath());
		    }
		} catch (Exception e) {
			log.error("Unable to delete file: " + volatileFile.getAbsolutePath());
		}
	}

	private static Set<Object> getVolatileResources(NavigationContext context, Duration duration) {
		if (Duration.VOLATILE_SESSION == duration) {
			// Creates and stores the session set on first use, so callers always get a non-null
			// set for this duration.
			Set<Object> resources = (Set<Object>)context.get("com.cyderex.rtx.VOLATILE_RESOURCES", Scope.SESSION);
			if (resources == null) {
				resources = new HashSet<Object>();
				context.set("com.cyderex.rtx.VOLATILE_RESOURCES", resources, Scope.SESSION);
			}
			return resources;
		}
		
		return null;
	}
}
