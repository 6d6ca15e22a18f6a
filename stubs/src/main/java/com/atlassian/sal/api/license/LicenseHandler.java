// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.sal.api.license;

import java.util.Set;

public interface LicenseHandler {
    Set<String> getProductKeys();

    SingleProductLicenseDetailsView getProductLicenseDetails(String productKey);
}
