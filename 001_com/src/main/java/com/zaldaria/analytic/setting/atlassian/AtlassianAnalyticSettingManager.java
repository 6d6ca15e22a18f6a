/*
 * Reads the host's Atlassian analytics preference without a compile-time dependency on its API. It
 * finds AnalyticsConfigService through the OSGi bundle context by name, calls its
 * canCollectAnalytics method by reflection, and then releases the service. A missing service, a
 * missing method or a failed call each count as collection not allowed.
 */
package com.zaldaria.analytic.setting.atlassian;

import com.zaldaria.analytic.setting.ReadableAnalyticSettingManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlassianAnalyticSettingManager implements ReadableAnalyticSettingManager {
    private static final Logger LOG = LoggerFactory.getLogger(AtlassianAnalyticSettingManager.class);
    private final BundleContext bundleContext;

    public AtlassianAnalyticSettingManager(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public boolean isAllowedToCollectAnalytics() {
        // The service is looked up by a class-name string, so the answer is false when no bundle
        // currently registers it.
        ServiceReference serviceReference = bundleContext.getServiceReference("com.atlassian.analytics.api.services.AnalyticsConfigService");
        if (serviceReference == null) {
            LOG.trace("ServiceReference is null");
            return false;
        }

        Object analyticsConfigService = bundleContext.getService(serviceReference);
        if (analyticsConfigService == null) {
            LOG.trace("AnalyticsConfigService is null");
            return false;
        }
        boolean result = canCollectAnalytics(analyticsConfigService);

        // Releases the service only after getService returned an object. The early returns above
        // either hold no reference or received no service object.
        bundleContext.ungetService(serviceReference);
        return result;
    }

    // Calls canCollectAnalytics on the service reflectively; any failure counts as not allowed.
    private boolean canCollectAnalytics(Object analyticsConfigService) {
        Method method;
        try {
            // getDeclaredMethod searches only the concrete class of the service object, not its
            // superclasses or interfaces.
            method = analyticsConfigService.getClass().getDeclaredMethod("canCollectAnalytics");
        } catch (NoSuchMethodException e) {
            LOG.debug("Unable to find canCollectAnalytics from AnalyticsConfigService", e);
            return false;
        }

        // Turns off Java access checks so the call still works when the implementing class or
        // method is not public.
        method.setAccessible(true);
        try {
            return (Boolean) method.invoke(analyticsConfigService);
        } catch (IllegalAccessException e) {
            LOG.debug("Unable to access the canCollectAnalytics method on the AnalyticsConfigService object.", e);
            return false;
        } catch (InvocationTargetException e) {
            LOG.debug("An error occurred whilst executing canCollectAnalytics method on the AnalyticsConfigService object.", e);
            return false;
        }
    }
}
