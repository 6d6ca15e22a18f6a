// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<String> getSupportEntitlementNumber();
}
