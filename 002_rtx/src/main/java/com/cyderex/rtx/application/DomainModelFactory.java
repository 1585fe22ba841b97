package com.cyderex.rtx.application;

import com.cyderex.data.DomainConfiguration;
import com.cyderex.data.model.DefaultDomainModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.LocalDomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A factory of {@link DomainModel} instances.
 */
public final class DomainModelFactory {

    /**
     * Static factory only; it is never instantiated.
     */
    private DomainModelFactory() {
    }

    /**
     * Creates a new DomainModel starting from an XML entities description and a
     * provided runtime configuration.
     * @param entitiesElement the XML entity model description
     * @param rtxConfig the configuration of the runtime framework
     * @return a new DomainModel
     * @throws RTXException if there is an issue on domain model creation
     */
    public static DomainModel createNew(Element entitiesElement,
                                        RuntimeConfiguration rtxConfig) throws RTXException {
        try {
            // Variables go in first and properties second, so a key present in both takes the
            // property's value.
            Map<String, String> properties = new HashMap<String, String>();
            properties.putAll(rtxConfig.getVariables());
            properties.putAll(rtxConfig.getProperties());
            DomainConfiguration config = new DomainConfiguration(properties,
                    rtxConfig.getClassLoader());
            configureBlobRepository(config, rtxConfig);
            return new DefaultDomainModel(entitiesElement, config);
        } catch (Throwable e) {
            throw new RTXException("Unable to create the domain-model", e);
        }

    }

    /**
     * Creates a new DomainModel starting from an XML entities description, parent
     * domain model and a provided runtime configuration.
     * @param entitiesElement the XML entity model description
     * @param rtxConfig the configuration of the runtime framework
     * @param parentDomainModel the DomainModel used as parent in the application model
     * hierarchy context
     * @return a new DomainModel
     * @throws RTXException if there is an issue on domain model creation
     */
    public static DomainModel createNew(Element entitiesElement,
                                        RuntimeConfiguration rtxConfig,
                                        DomainModel parentDomainModel)
			throws RTXException {
        try {
            Map<String, String> properties = new HashMap<String, String>();
            properties.putAll(rtxConfig.getVariables());
            properties.putAll(rtxConfig.getProperties());
            DomainConfiguration config = new DomainConfiguration(properties, rtxConfig.getClassLoader());
            configureBlobRepository(config, rtxConfig);
            // Same setup as the parentless overload, but the model is built with the given parent.
            return new LocalDomainModel(entitiesElement, config, parentDomainModel);
        } catch (Throwable e) {
            throw new RTXException("Unable to create the domain-model", e);
        }
    }

    /**
     * An absolute upload directory is used directly as the blob root, with no resource path.
     * Otherwise the work directory is the root and the path is relative to it. For example, work
     * "/w" and upload "/w/upload" give resource path "/upload". An upload path not starting with
     * the work directory is left whole.
     */
    private static void configureBlobRepository(DomainConfiguration domainModelConfig,
                                                RuntimeConfiguration rtxConfig) {
        if (rtxConfig.getBooleanProperty("uploadDirectoryIsAbsolute")) {
			domainModelConfig.setDefaultBlobRepository(new File(rtxConfig.getUploadDirectory()), null);
		} else {
            String resourcePath = StringUtils.removeStart(rtxConfig
                    .getUploadDirectory(), rtxConfig.getWorkDirectory());
            domainModelConfig.setDefaultBlobRepository(new File(rtxConfig
                    .getWorkDirectory()), resourcePath);
        }
    }
}
