/*
 * Registers five HTTP endpoints on the given API group. They publish a media package, test a
 * publisher configuration, and list, update and delete saved publisher configurations. The
 * constructor stores its collaborators and then calls build, so every endpoint is registered once
 * construction returns. Publishing and testing turn the request body into a PublishRequest and
 * send it to the application facade as a notification, then answer from callbacks or listeners on
 * that request. The saved-configuration endpoints work on the history proxy and map publisher IDs
 * through the publishing module's plugins.
 */
package cattura.web.api.v1;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.LectureTemplateOptionHistoryProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.PublishSession;
import cattura.agents.configuration.model.vos.capture.LectureTemplateOptionHistoryInstance;
import cattura.utils.parsing.mapping.Transformer;
import cattura.web.api.vos.APIBuilder;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class PublishAPI {

	private ApplicationFacade _facade;
	private PublishingProxy _proxy;
	private LectureTemplateOptionHistoryProxy _historyProxy;
	private APIBuilder _builder;
	private APIBuilder.APIGroup _group;

	public PublishAPI(Facade facade, PublishingProxy proxy, LectureTemplateOptionHistoryProxy historyProxy, APIBuilder builder, APIBuilder.APIGroup group) {
		// The cast throws ClassCastException unless the facade passed in is an ApplicationFacade.
		_facade = (ApplicationFacade) facade;
		_builder = builder;
		_proxy = proxy;
		_historyProxy = historyProxy;
		_group = group;
		// build reads _group, and the handlers it registers read the other fields, so it runs
		// after every assignment.
		build();
	}

	private void build() {

		// send/publish media package to specified platform
		AtomicReference<APIBuilder.APIMethod> publishMediaPackage = new AtomicReference<>();
		// The handler lambda is created before set() stores the method, so the lambda reads the
		// reference only at request time, when set has already run.
		publishMediaPackage.set(_group.method("publishMediaPackage", "mediaPackages/{id}/publish", "Publish a media package.")
				.verb("POST")
				.param("string", "id", "ID of media package to publish.")
				.param("json", "publishRequest", "PublishRequest object")
				.handler((httpRequest, httpResponse, httpControl) -> {
					Map<String, Object> parameters = publishMediaPackage.get().getParameters(httpRequest);
					// If no "publishRequest" parameter is present, the whole parameter map is used
					// as the request. This lets request fields be posted flat next to the path id.
					Object requestObject = parameters.containsKey("publishRequest") ? parameters.get("publishRequest") : parameters;
					// A string value is parsed as JSON, and anything else is converted with
					// Transformer. getOrRethrow throws on failure, so a malformed body stops the
					// handler before any notification is sent.
					PublishRequest request = (requestObject instanceof String ?
							_builder.getJSON().parse((String) requestObject, PublishRequest.class) :
							new Transformer<>(PublishRequest.class).apply(requestObject)
					).getOrRethrow();

					// Both callbacks below share this flag, so the response is ended at most once.
					AtomicBoolean ended = new AtomicBoolean(false);
					// The id from the path overwrites any media package ID carried in the body.
					request.setMediaPackageID(parameters.get("id").toString());
					request.addPublishCallback(result -> {
						if (ended.compareAndSet(false, true))
							httpResponse.header("Content-Type", "application/json")
									.content(_builder.getJSON().stringify(result).getOrRethrow())
									.end();
					});
					// whichever callback fires first ends the response
					request.addStartCallback(session -> {
						// If the start callback wins, the client gets a bare success result,
						// PublishSession.Result(true, null), and the later publish result is
						// dropped.
						if (ended.compareAndSet(false, true))
							httpResponse.header("Content-Type", "application/json")
									.content(_builder.getJSON().stringify(new PublishSession.Result(true, null)).getOrRethrow())
									.end();
					});
					// Both callbacks are added before the notification is sent, so whatever
					// handles it finds them even if it reacts at once.
					_facade.sendNotification("MANUAL_PUBLISH_CAPTURE_OUTPUT", request);
				})
		);

		AtomicReference<APIBuilder.APIMethod> testPublisherConfiguration = new AtomicReference<>();
		testPublisherConfiguration.set(_group.method("testPublisherConfiguration", "publishing/test", "Test a publishing configuration.")
						.verb("POST")
						.param("json", "publishRequest", "PublishRequest object")
						.handler((httpRequest, httpResponse, httpControl) -> {
							Map<String, Object> parameters = testPublisherConfiguration.get().getParameters(httpRequest);
							// Unlike publishMediaPackage there is no fallback to the flat
							// parameter map: the "publishRequest" parameter must be present and
							// must be JSON text.
							PublishRequest request = _builder.getJSON().parse(parameters.get("publishRequest").toString(), PublishRequest.class).getOrRethrow();
							// The listener runs on the handler executor. request.get() supplies
							// the outcome written by whoever handled VERIFY_PUBLISHER_CONFIG.
							request.addListener(() -> {
								try {
									httpResponse.header("Content-Type", "application/json")
											.content(_builder.getJSON().stringify(request.get()).getOrRethrow())
											.end();
								} catch (Exception e) {
									// A Runnable cannot throw checked exceptions, so failures from
									// get() or stringify are rethrown unchecked.
									throw new RuntimeException(e);
								}
							}, httpControl.handlerExecutor());
							_facade.sendNotification("VERIFY_PUBLISHER_CONFIG", request);
						})
		);

		AtomicReference<APIBuilder.APIMethod> getSavedConfigurations = new AtomicReference<>();
		getSavedConfigurations.set(_group.method("getSavedConfigurations", "publishing/configurations", "Get tested configurations.")
				.verb("GET")
				.requireAuth()
				.param("string", "id", "ID of the publisher to query for")
				.handler((httpRequest, httpResponse, httpControl) -> {

					// Configurations are grouped by plugin ID. As a set multimap, two entries
					// under one ID that have equal timestamp and config collapse into one.
					Multimap<String, Map<String, Object>> map = HashMultimap.create();
					_historyProxy.getHistory().entrySet().forEach(entry -> {
						// A history key is replaced by the ID of the plugin it resolves to, or
						// kept as is when the module finds no plugin. Different keys naming one
						// plugin therefore merge under one ID.
						String pluginId = Optional.ofNullable(_proxy.getPublishingMediaProcessingModule().getPlugin(entry.getKey())).map(MediaProcessingModule.Plugin::getID).orElse(entry.getKey());
						entry.getValue().forEach(item -> {
							map.put(pluginId, ImmutableMap.<String, Object>builder()
									.put("timestamp", item.getTime())
									.put("config", item.getData())
									.build());
						});
					});

					// The full map is built before the id is read, so the whole history is walked
					// even when only one publisher is requested.
					Map<String, Object> parameters = getSavedConfigurations.get().getParameters(httpRequest);
					String id = (String) parameters.get("id");

					// With an id, the id is resolved the same way as the history keys and that
					// plugin's collection is returned; an unknown ID gives an empty collection.
					// Without an id, the whole map of ID to configurations is returned.
					if (id != null) {
						MediaProcessingModule.Plugin platformVO = _proxy.getPublishingMediaProcessingModule().getPlugin(id);
						httpResponse.header("Content-Type", "application/json")
								.content(_builder.getJSON().stringify(map.get(Optional.ofNullable(platformVO).map(MediaProcessingModule.Plugin::getID).orElse(id))).getOrRethrow())
								.end();
					} else {
						httpResponse.header("Content-Type", "application/json")
								.content(_builder.getJSON().stringify(map.asMap()).getOrRethrow())
								.end();
					}

				}));

		AtomicReference<APIBuilder.APIMethod> updateSavedConfiguration = new AtomicReference<>();
		updateSavedConfiguration.set(_group.method("updateSavedConfiguration", "publishing/configurations/{id}/{timestamp}", "Update a configuration.")
						.verb("POST")
						.requireAuth()
						.param("string", "id", "ID of the publisher to query for")
						.param("long", "timestamp", "Timestamp of configuration")
						.param("json", "config", "Publishing config")
						.handler((httpRequest, httpResponse, httpControl) -> {
							Map<String, Object> parameters = updateSavedConfiguration.get().getParameters(httpRequest);
							String id = (String) parameters.get("id");
							// The timestamp must arrive as a Number. Any other type makes this
							// cast throw.
							long timestamp = ((Number) parameters.get("timestamp")).longValue();
							MediaProcessingModule.Plugin platform = _proxy.getPublishingMediaProcessingModule().getPlugin(id);
							LectureTemplateOptionHistoryInstance item = _historyProxy.getHistoryInstanceForPlatformAndTime(platform, timestamp);

							// The config parameter is expected as JSON text and is parsed into a
							// raw Map.
							Map<String, Object> config = _builder.getJSON().parse((String) parameters.get("config"), Map.class).getOrRethrow();
							// get() waits for the verification result, so the handler blocks until
							// it is available. Verification runs even when no history entry
							// matches.
							PublishingProxy.AuthenticationResult result = _proxy.verifyPublisherConfiguration(id, config).get();

							// The entry is changed only when verification passes and an entry
							// exists for this platform and timestamp. Otherwise the reply is
							// "false" and nothing is stored.
							if (result.getType() == PublishingProxy.AuthenticationResult.Type.PASS && item != null) {
								// The entry is changed in memory first and then handed to the
								// history proxy to be persisted.
								item.setData(config);
								_historyProxy.updateHistoryInstance(item);
								// The reply has the same timestamp and config shape as each entry
								// from getSavedConfigurations.
								httpResponse.header("Content-Type", "application/json")
										.content(_builder.getJSON().stringify(ImmutableMap.<String, Object>builder()
												.put("timestamp", item.getTime())
												.put("config", item.getData())
												.build()
										).getOrRethrow())
										.end();
							} else {
								httpResponse.header("Content-Type", "application/json")
										.content("false")
										.end();
							}
						}));

		AtomicReference<APIBuilder.APIMethod> deleteSavedConfiguration = new AtomicReference<>();
		// This shares its path with updateSavedConfiguration, and the DELETE verb tells the two
		// apart.
		deleteSavedConfiguration.set(_group.method("deleteSavedConfiguration", "publishing/configurations/{id}/{timestamp}", "Update a configuration.")
						.verb("DELETE")
						.requireAuth()
						.param("string", "id", "ID of the publisher to query for")
						.param("long", "timestamp", "Timestamp of configuration")
						.handler((httpRequest, httpResponse, httpControl) -> {
							Map<String, Object> parameters = deleteSavedConfiguration.get().getParameters(httpRequest);
							String id = (String) parameters.get("id");
							long timestamp = ((Number) parameters.get("timestamp")).longValue();
							MediaProcessingModule.Plugin platform = _proxy.getPublishingMediaProcessingModule().getPlugin(id);
							LectureTemplateOptionHistoryInstance item = _historyProxy.getHistoryInstanceForPlatformAndTime(platform, timestamp);
							// Deletion needs only a matching entry, with no verification step. The
							// reply is "true" when an entry was removed and "false" when none
							// matched.
							if (item != null) {
								_historyProxy.deleteHistoryInstance(item);
								httpResponse.header("Content-Type", "application/json")
										.content("true")
										.end();
							} else {
								httpResponse.header("Content-Type", "application/json")
										.content("false")
										.end();
							}
						}));
	}
}
