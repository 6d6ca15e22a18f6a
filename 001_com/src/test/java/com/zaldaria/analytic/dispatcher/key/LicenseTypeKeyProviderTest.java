/*
 * Checks how LicenseTypeKeyProvider chooses between the production and development keys from the
 * licence types of the host's products. One "Commercial" product is enough for the production key,
 * even next to "evaluation". Types such as "Testing", "DEVELOPER" and "demonstration", or no
 * products at all, give the development key. A product without licence details makes getKey throw
 * WriteKeyResolutionException, and SegmentAnalyticDispatcher.initialise reports that as the cause
 * of AnalyticDispatcherInitialisationException.
 */
package com.zaldaria.analytic.dispatcher.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.zaldaria.analytic.TestHost;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcherInitialisationException;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseTypeKeyProviderTest {

    private static LicenseTypeKeyProvider provider(Map<String, String> typeByProduct) {
        // The keys are fixed strings, so the returned value shows which branch the provider took.
        AnalyticKey keys = mock(AnalyticKey.class);
        doReturn("production").when(keys).getProductionKey();
        doReturn("development").when(keys).getDevelopmentKey();
        return new LicenseTypeKeyProvider(TestHost.licenses(typeByProduct), keys);
    }

    @Test
    void anyProductionLicenceTypeSelectsTheProductionKey() throws Exception {
        // A LinkedHashMap fixes the order: "evaluation" comes before "Commercial", and the
        // production type still wins.
        Map<String, String> types = new LinkedHashMap<>();
        types.put("a", "evaluation");
        types.put("b", "Commercial");
        assertEquals("production", provider(types).getKey());
    }

    @Test
    void onlyNonProductionTypesOrNoProductsSelectTheDevelopmentKey() throws Exception {
        assertEquals("development", provider(Map.of("a", "Testing", "b", "DEVELOPER", "c", "demonstration")).getKey());
        assertEquals("development", provider(Map.of()).getKey());
    }

    @Test
    void aProductWithoutLicenceDetailsFailsKeyResolutionAndDispatcherInitialisation() {
        // A LinkedHashMap is used because Map.of rejects null values. The null type makes
        // TestHost.licenses return no details for product "a".
        Map<String, String> types = new LinkedHashMap<>();
        types.put("a", null);
        assertThrows(WriteKeyResolutionException.class, () -> provider(types).getKey());
        AnalyticDispatcherInitialisationException failure = assertThrows(AnalyticDispatcherInitialisationException.class,
                () -> new SegmentAnalyticDispatcher(provider(types)).initialise());
        assertInstanceOf(WriteKeyResolutionException.class, failure.getCause());
    }
}
