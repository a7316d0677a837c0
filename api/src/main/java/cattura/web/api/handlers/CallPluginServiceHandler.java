/*
 * Serves plugin service calls over HTTP: the plugin name, service name and JSON argument string
 * are read from the request's data, and the service's return value is sent back as JSON.
 * invokeService looks for the plugin first in the capture module and then in the plugin registry.
 * In the registry, several services can share one name, so the one that best fits the given
 * arguments is chosen. Failures thrown inside the service are unwrapped so they reach the caller
 * as thrown, and a NotFoundException results when neither source yields a service.
 */
package cattura.web.api.handlers;

import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.processor.engine.service.ServiceInspector;
import cattura.processor.engine.service.ServiceList;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.web.api.exceptions.NotFoundException;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class CallPluginServiceHandler implements HttpHandler
{

	private final JSON _json;
	private final PluginProxy _pluginProxy;
	private final MediaProcessingProxy _mediaProcessingProxy;

	public CallPluginServiceHandler ( JSON json, PluginProxy pluginProxy, MediaProcessingProxy mediaProcessingProxy )
	{
		_json = json;
		_pluginProxy = pluginProxy;
		_mediaProcessingProxy = mediaProcessingProxy;
	}

	@Override
	public void handleHttpRequest ( HttpRequest request, HttpResponse response, HttpControl control ) throws Exception
	{
		// All three values are taken from request data attributes rather than parsed here; each
		// cast fails if something other than a String was stored under that key.
		String args = (String) request.data("api-parameter-args");
		String pluginName = (String) request.data("api-parameter-plugin");
		String serviceName = (String) request.data("api-parameter-service");

		// getOrRethrow makes a serialization failure propagate out of the handler instead of
		// sending a partial body.
		response.header("Content-Type", "application/json")
				.content(_json.stringify(invokeService(pluginName, serviceName, args)).getOrRethrow())
				.end();
	}

	public Object invokeService ( String pluginName, String serviceName, String argsJson )
			throws Exception
	{
		StringMimeType args = StringMimeType.ofJSON(argsJson);

		try
		{
			MediaProcessingModule mediaProcessingModule = _mediaProcessingProxy.getCaptureModule();

			// A plugin found in the capture module takes precedence over the registry; a null
			// module, or one that found no plugins, falls through to the registry lookup.
			if (mediaProcessingModule != null && mediaProcessingModule.hasFoundPlugins())
			{
				MediaProcessingModule.Plugin plugin = mediaProcessingModule.getPlugin(pluginName);

				if (plugin != null)
					return plugin.getService(serviceName).invoke(args);
			}

			Optional<PluginInfo> pluginInfo = _pluginProxy.getPluginInfo(pluginName);

			if (pluginInfo.isPresent())
			{
				// The registry may list several services with the same name; ServiceList picks the
				// one whose parameters suit args, and if none fit, the null result leads to
				// NotFoundException.
				ServiceList services = new ServiceList(pluginInfo.get().getServicesByName(serviceName));
				ServiceInspector.Service preferredService = services.getPreferredServiceForArguments(args).orElse(null);

				if (preferredService != null)
					return preferredService.invoke(args);
			}
		}
		catch (RuntimeException exception)
		{
			// Reflective invocation failures arrive as a RuntimeException whose cause is an
			// InvocationTargetException, with the service's own exception one level deeper.
			if (exception.getCause() instanceof InvocationTargetException)
			{
				// Unwrap and rethrow the exception thrown by the invoked service method:
				Throwable cause = exception.getCause().getCause();

				if (cause instanceof Exception)
					throw (Exception)cause;

				// A cause that is not an Exception, such as an Error, is wrapped because the
				// method only declares Exception.
				throw new RuntimeException(cause);
			}

			throw exception;
		}

		throw new NotFoundException("No such service: " + serviceName);
	}
}
