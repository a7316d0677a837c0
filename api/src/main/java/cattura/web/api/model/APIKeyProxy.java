/*
 * Holds API keys in memory keyed by id, loads them from a data store when constructed and mirrors
 * each add and remove back to that store. Keys are held as SHA-512 hashes: getKeyByKey hashes the
 * raw key a client presents and compares it with the stored hashes. APIUser adapts a key to the
 * server's User interface. It turns the key's permission list into a role of its own, followed by
 * any named roles the key lists.
 */
package cattura.web.api.model;

import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.utils.data_structures.Either;
import cattura.utils.parsing.mapping.Transformer;
import cattura.web.server.interfaces.User;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class APIKeyProxy extends Proxy
{

	public static final String    NAME          = APIKeyProxy.class.getSimpleName();

	/**
	 * Whoever creates keys must hash them with this same function, exposed by getKeyHashFunction,
	 * or getKeyByKey will never match them.
	 */
	private HashFunction _hashFunction = Hashing.sha512();
	private DataStorageProxy.Store _store;
	/**
	 * Insertion order is kept, so getKeys lists keys in load and add order; a later key with the
	 * same id replaces the earlier one.
	 */
	private Map<String, APIKey> _keys = Maps.newLinkedHashMap();
	private Transformer<APIKey> _loadTransformer = new Transformer<>(APIKey.class);
	private Transformer<Map> _storeTransformer = new Transformer<>(Map.class);

	public APIKeyProxy ( DataStorageProxy.Store store )
	{
		super(NAME);

		_store = store;

		// Stored entries that fail to transform into APIKey are skipped rather than aborting
		// construction.
		_store.select("keys[*]").stream()
				.map(_loadTransformer)
				.filter(Either::hasValue)
				.map(Either::getVal)
				.forEach(apiKey -> _keys.put(apiKey.getId(), apiKey));
	}

	public Optional<APIKey> getKeyById(String keyId)
	{
		return Optional.ofNullable(_keys.get(keyId));
	}

	public Optional<APIKey> getKeyByKey(String key)
	{
		// Guava renders the hash as a lowercase hex string of 128 characters, which is compared
		// against each key's stored _key in a linear scan; the first match wins.
		String hashedKey = _hashFunction.newHasher()
				.putString(key, Charsets.UTF_8)
				.hash().toString();

		return _keys.values().stream().filter(apiKey -> hashedKey.equals(apiKey.getKey())).findFirst();
	}

	public List<APIKey> getKeys()
	{
		// Callers receive a copy, so changes to the returned list never reach the map.
		return ImmutableList.copyOf(_keys.values());
	}

	public void removeKey ( APIKey key )
	{
		// Removal goes by id, so any APIKey object carrying a known id removes the stored key; an
		// unknown id changes nothing.
		getKeyById(key.getId()).ifPresent(apiKey -> {
			_keys.remove(apiKey.getId());
			_store.remove("keys[" + apiKey.getId() + "]");
		});
	}

	public void addKey ( APIKey key )
	{
		_keys.put(key.getId(), key);
		// The map is updated even when the key cannot be transformed, in which case nothing is
		// written to the store.
		_storeTransformer.apply(key).ifPresent(value -> _store.set("keys[" + key.getId() + "]", value));
	}

	public HashFunction getKeyHashFunction()
	{
		return _hashFunction;
	}

	@Data
	public static class APIKey
	{
		private String       _id;
		private String       _label;
		/**
		 * Holds the hashed form of the key, as compared in getKeyByKey.
		 */
		private String       _key;
		private List<String> _permissions;
		private List<String> _roles;
	}

	public static class APIUser implements User
	{

		private final APIKey _key;
		private final Role   _role;

		public APIUser ( APIKey key )
		{
			_key = key;

			// Null permissions count as none, and the resulting role is named after getUsername.
			List<String> permissions = MoreObjects.firstNonNull(key.getPermissions(), Collections.EMPTY_LIST);
			_role = new Role(getUsername(), permissions.toArray(new String[permissions.size()]));
		}

		@Override
		public String getUsername()
		{
			// A label "backup" gives "(API user 'backup')"; a null or empty label gives "(API
			// user)".
			return Strings.isNullOrEmpty(_key.getLabel()) ?  "(API user)" : "(API user '" + _key.getLabel() + "')";
		}

		@Override
		public List<Role> getRoles()
		{
			// The key's own role comes first; named roles that Role.get cannot resolve become null
			// and are dropped by the filter.
			return Streams.concat(
					Stream.of(_role),
					MoreObjects.<List<String>>firstNonNull(_key.getRoles(), Collections.emptyList())
							.stream()
							.map(role -> Role.get(role).orElse(null)))
					.filter(Predicates.notNull()::apply)
					.collect(Collectors.toList());
		}
	}
}
