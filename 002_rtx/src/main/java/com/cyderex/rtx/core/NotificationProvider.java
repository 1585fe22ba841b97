/*
 * Holds push-notification provider settings read by provider id from the manager's model service.
 * createNew copies the looked-up properties into an instance whose fields cannot change
 * afterwards.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NotificationProvider {
    
    private final String apiKey;

    private final String certificateFilePath;
    
    private final String certificatePassPhrase;
    
    private final String platform;
    
    private final boolean sandbox;
    
    private NotificationProvider(String apiKey, String certificateFilePath, 
            String certificatePassPhrase, String platform, boolean sandbox) {
        this.apiKey = apiKey;
        this.certificateFilePath = certificateFilePath;
        // Null or empty input is stored as "", so this getter never returns null.
        this.certificatePassPhrase = StringUtils.defaultIfEmpty(certificatePassPhrase, "");
        this.platform = platform;
        this.sandbox = sandbox;
    }

    public static NotificationProvider createNew(String providerId, Service service) throws RTXException {
        Map<String, String> properties = service.getManager().getModelService().getServiceDataProviderInfo(providerId);
        // A missing property gives a null field, and sandbox is true only for the exact string
        // "true".
        return new NotificationProvider(properties.get("apiKey"), properties.get("apnsCertificate"), properties.get("apnsCertificatePassPhrase"),properties.get("platform"), "true".equals(properties.get("sandbox")));    
    }
    
    public String getApiKey() {
        return apiKey;
    }
    
    public String getCertificateFilePath() {
        return certificateFilePath;
    }

    public String getCertificatePassPhrase() {
        return certificatePassPhrase;
    }
    
    public String getPlatform() {
        return platform;
    }
    
    public boolean isSandbox() {
        return sandbox;
    }
}
