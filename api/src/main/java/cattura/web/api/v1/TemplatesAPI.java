/*
 * Registers five template endpoints on the given group: list, get one, delete, test, and create or
 * update. Listing and fetching build their replies with serializeTemplateForAPI. Delete and create
 * are each handed to a NotificationRequestHandler, which is given the facade, a notification name
 * and the method itself. Testing looks up the template and sends a TEST_LECTURE_TEMPLATE
 * notification with a CaptureRequest.
 */
package cattura.web.api.v1;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.helpers.TemplateHelper;
import cattura.utils.media.properties.MediaTypes;
import cattura.web.api.APIPlugin;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.NotificationRequestHandler;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class TemplatesAPI {

	private final ApplicationFacade _facade;
	private final CaptureTemplateProxy _templateProxy;
	private final APIBuilder _builder;
	private final APIBuilder.APIGroup _group;

	public TemplatesAPI(Facade facade, CaptureTemplateProxy templateProxy, APIBuilder builder, APIBuilder.APIGroup group) {
		_facade = (ApplicationFacade) facade;
		_builder = builder;
		_templateProxy = templateProxy;
		_group = group;

		build();
	}

	private void build() {
		// get templates
		_group.method("getTemplates", "templates", "Returns the list of templates on this capture unit.")
				.verb("GET")
				.handler((httpRequest, httpResponse, httpControl) -> {
					// A linked map keeps templates in the order the proxy returns them, keyed by
					// ID. If two templates share an ID, the later one replaces the earlier value
					// at the earlier position.
					Map<String, Object> templates = Maps.newLinkedHashMap();
					for (TemplateGraph template : _templateProxy.getTemplates()) {
						templates.put(template.getID(), serializeTemplateForAPI(template));
					}
					httpResponse.header("Content-Type", "application/json").content(APIPlugin.stringify(templates)).end();
				});

		// get template
		AtomicReference<APIBuilder.APIMethod> getTemplate = new AtomicReference<>();
		getTemplate.set(_group.method("getTemplate", "templates/{id}", "Returns a single template on this capture unit.")
				.verb("GET")
				.param("string", "id", "The name or ID of template you want to get.")
				.handler((httpRequest, httpResponse, httpControl) -> {
					Map<String, Object> parameters = getTemplate.get().getParameters(httpRequest);
					// An unknown name or ID does not set an error status. It serializes null
					// through APIPlugin.stringify.
					httpResponse.header("Content-Type", "application/json").content(APIPlugin.stringify(_templateProxy.findTemplate((String) parameters.get("id"))
							.map(TemplatesAPI::serializeTemplateForAPI)
							.orElse(null)
					)).end();
				}));

		// delete template
		APIBuilder.APIMethod deleteTemplate = _group.method("deleteTemplate", "templates/{id}", "Deletes a template.")
				.verb("DELETE")
				.param("string", "id", "The name or ID of template you want to delete.");
		// The method object is already assigned before its handler is attached, so it can be
		// passed in directly without an AtomicReference.
		deleteTemplate.handler(new NotificationRequestHandler(_facade, "DELETE_LECTURE_TEMPLATE", deleteTemplate, _builder.getJSON()));


		// test template. returns "true" immediately
		AtomicReference<APIBuilder.APIMethod> testTemplate = new AtomicReference<>();
		testTemplate.set(_group.method("testTemplate", "templates/{id}/test", "Performs a 10-second test of a capture template.")
				.verb("POST")
				.param("string", "id", "The name or ID of template you want to test.")
				.handler((httpRequest, httpResponse, httpControl) -> {
					Map<String, Object> parameters = testTemplate.get().getParameters(httpRequest);
					Optional<TemplateGraph> template = _templateProxy.findTemplate((String) parameters.get("id"));
					// An unknown template gets "false", and no notification is sent.
					if (!template.isPresent()) {
						httpResponse.header("Content-Type", "application/json").content("false").end();
					} else {
						// The request carries a fixed label. The "true" reply is written right
						// after the notification is sent, without waiting for any test result.
						_facade.sendNotification("TEST_LECTURE_TEMPLATE", new CaptureRequest("Template Test Request", template.get()));
						httpResponse.header("Content-Type", "application/json").content("true").end();
					}
				}));

		// create or update template
		APIBuilder.APIMethod createTemplate = _group.method("createTemplate", "templates", "Creates or updates a template.")
				.verb("POST")
				.param("string", "id", "The ID of the newly created template.", "")
				.param("string", "title", "The title of the template.", "")
				.param("string", "description", "The description of the template.", "")
				.param("json", "graph", "The graph as JSON", "")
				.param("string", "graphPath", "The graph as a path name (relative to storage directory)", "")
				.param("json", "options", "Options to pass to template builder (currently undocumented)", "");
		// Creating and updating share one notification. As with delete, the handler receives the
		// method object so it can read these declared parameters.
		createTemplate.handler(new NotificationRequestHandler(_facade, "CREATE_LECTURE_TEMPLATE", createTemplate, _builder.getJSON()));

	}

	/**
	 * Builds the map sent to API clients for a template, including its video and audio sources.
	 *
	 * @param template The template to serialize.
	 * @return a map of the template's fields.
	 */
	private static Object serializeTemplateForAPI(TemplateGraph template) {
		// A linked map keeps the fields in insertion order, so they appear in this order in the
		// JSON reply.
		Map<String, Object> retval = Maps.newLinkedHashMap();
		retval.put("id", template.getID());
		retval.put("title", template.getTitle());
		retval.put("root", template.getRoot());
		retval.put("creationDate", template.getCreationDate());
		retval.put("description", template.getDescription());
		retval.put("graph", template.getGraph());

		// The helper's sources are read twice and split by device type. A source that is neither
		// VIDEO nor AUDIO appears in neither list.
		TemplateHelper helper = new TemplateHelper(template);
		retval.put("videoSources", helper.getSources().stream().filter(source -> source.getType() == MediaTypes.Device.VIDEO).collect(Collectors.toList()));
		retval.put("audioSources", helper.getSources().stream().filter(source -> source.getType() == MediaTypes.Device.AUDIO).collect(Collectors.toList()));
		return retval;
	}

}
