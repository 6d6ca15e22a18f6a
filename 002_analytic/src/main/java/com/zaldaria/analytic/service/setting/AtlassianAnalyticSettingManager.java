/*
 * Reports whether the host's analytics config service has analytics turned on. The service is
 * found by class name in the OSGi registry, and its isAnalyticsEnabled method is called by
 * reflection. A missing service or method, an exception thrown by the method, or an access failure
 * all give false.
 */
package com.zaldaria.analytic.service.setting;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlassianAnalyticSettingManager {

    private final BundleContext bundleContext;
    private static final Logger logger = LoggerFactory.getLogger(AtlassianAnalyticSettingManager.class);

    public AtlassianAnalyticSettingManager(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Once the service object has been obtained, the finally block releases it even when the call
     * fails.
     */
    public boolean isEnabled() {
        ServiceReference serviceReference = bundleContext.getServiceReference("com.atlassian.analytics.api.services.AnalyticsConfigService");
        if (serviceReference == null) {
            return false;
        }
        Object analyticsConfigService = bundleContext.getService(serviceReference);
        if (analyticsConfigService == null){
            return false;
        }

        try {
            return callIsAnalyticsEnabledOn(analyticsConfigService);
        } catch (InvocationTargetException ex){
            logger.warn("Unable to obtain license status from Atlassian Analytics Config Service ",ex);
            return false;
        } finally{
            bundleContext.ungetService(serviceReference);
        }
    }

    /**
     * getMethod finds only a public, no-argument isAnalyticsEnabled on the runtime class; if there
     * is none, this returns false.
     */
    private boolean callIsAnalyticsEnabledOn(Object analyticsConfigService) throws InvocationTargetException {
        Method method;
        try {
            method = analyticsConfigService.getClass().getMethod("isAnalyticsEnabled");
        } catch (NoSuchMethodException e) {
            logger.warn("Unable to isAnalyticsEnabled from analyticsConfigService", e);
            return false;
        }
        // A public method on a non-public class fails in invoke unless it is made accessible.
        method.setAccessible(true);
        try {
            // The Boolean result is unboxed. An exception thrown by the method arrives as
            // InvocationTargetException, which isEnabled handles.
            return (Boolean) method.invoke(analyticsConfigService);
        } catch (IllegalAccessException e) {
            logger.error("Unable to access method isAnalyticsEnabled on the analyticsConfigService object. Please set Accessible to true on the method " +
                    "isAnalyticsEnabled.");
            return false;
        }
    }
}
