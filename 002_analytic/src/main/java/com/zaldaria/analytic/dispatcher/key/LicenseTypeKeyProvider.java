/*
 * Chooses between the production and development analytic keys by inspecting the license type of
 * every product licensed in the host. A single product whose license type is not in the
 * non-production list is enough to select the production key.
 */
package com.zaldaria.analytic.dispatcher.key;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseTypeKeyProvider implements AnalyticKeyProvider {
    // License type names that select the development key
    private static final List<String> NON_PRODUCTION_TYPES = new ArrayList<>(
            Arrays.asList("TESTING", "DEVELOPER", "EVALUATION", "DEMONSTRATION"));
    private final LicenseHandler licenseHandler;
    private final AnalyticKey analyticKey;

    @Autowired
    public LicenseTypeKeyProvider(@ComponentImport LicenseHandler licenseHandler, AnalyticKey analyticKey) {
        this.licenseHandler = licenseHandler;
        this.analyticKey = analyticKey;
    }

    @Override
    public String getKey() throws WriteKeyResolutionException {
        return isProduction() ? analyticKey.getProductionKey() : analyticKey.getDevelopmentKey();
    }

    private boolean isProduction() throws WriteKeyResolutionException {
        boolean isProduction = false;
        for (String licenseTypeName : getLicenseTypeNames()) {
            // The match ignores case: licenses {COMMERCIAL, EVALUATION} give true at COMMERCIAL,
            // while {developer} alone gives false.
            if (NON_PRODUCTION_TYPES.stream().noneMatch(key -> key.equalsIgnoreCase(licenseTypeName))) {
                isProduction = true;
                break;
            }
        }
        // With no product keys the set is empty and false is returned, so the development key is
        // used.
        return isProduction;
    }

    private Set<String> getLicenseTypeNames() throws WriteKeyResolutionException {
        // A set, so products sharing a license type are checked once.
        Set<String> licenseTypeNames = new HashSet<>();
        for (String productKey : licenseHandler.getProductKeys()) {
            SingleProductLicenseDetailsView licenseDetailsView = licenseHandler.getProductLicenseDetails(productKey);
            // A product without license details aborts the whole lookup, and the exception
            // propagates out of getKey.
            if (licenseDetailsView == null) {
                throw new WriteKeyResolutionException();
            }
            licenseTypeNames.add(licenseDetailsView.getLicenseTypeName());
        }
        return licenseTypeNames;
    }
}
