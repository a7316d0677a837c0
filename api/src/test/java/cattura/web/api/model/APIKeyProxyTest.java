/*
 * Checks that API keys are stored hashed, reloaded from storage, found by their plain secret and
 * removed again.
 */
package cattura.web.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.model.proxies.DataStorageProxy;

import com.google.common.base.Charsets;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class APIKeyProxyTest {
    @Test
    void storesKeysByTheirHashAndLoadsThemBack() {
        DataStorageProxy.Store store = new DataStorageProxy.Store();
        APIKeyProxy proxy = new APIKeyProxy(store);
        APIKeyProxy.APIKey key = new APIKeyProxy.APIKey();
        key.setId("k1");
        // The key is stored as the hash of "secret" made by the proxy's own hash function.
        key.setKey(proxy.getKeyHashFunction().newHasher().putString("secret", Charsets.UTF_8).hash().toString());
        key.setPermissions(List.of("view"));
        proxy.addKey(key);
        assertEquals(key.getKey(), ((Map<?, ?>) store.select("keys[k1]").iterator().next()).get("key"));

        // A second proxy over the same store sees the key, so keys are read back from storage
        // rather than held only in memory.
        APIKeyProxy reloaded = new APIKeyProxy(store);
        assertEquals("k1", reloaded.getKeyByKey("secret").orElseThrow().getId());
        // Lookup hashes its argument, so passing the stored hash itself finds nothing.
        assertTrue(reloaded.getKeyByKey(key.getKey()).isEmpty());
        assertTrue(new APIKeyProxy.APIUser(key).can("view"));
        reloaded.removeKey(key);
        assertTrue(store.select("keys[*]").isEmpty());
    }
}
