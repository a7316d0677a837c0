/*
 * Sends a video device's thumbnail as a PNG image. The device is looked up by the id parameter,
 * first as given and then with a leading slash. If neither lookup yields a video device, the
 * request passes to the next handler. The file is read on this handler's own cached thread pool,
 * and every response is written through control.execute, which hands the work back to the web
 * server's thread.
 */
package cattura.web.api.handlers;

import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileUtil;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class VideoDeviceThumbnailHandler implements HttpHandler
{

	private static final Logger LOGGER  = Logger.getLogger(VideoDeviceThumbnailHandler.class.getName());
	private              Facade _facade;
	/**
	 * Thumbnail reads run on these pooled threads so that file I/O does not block the server's
	 * request thread.
	 */
	private ExecutorService _executor = Executors.newCachedThreadPool();

	public VideoDeviceThumbnailHandler ( Facade facade )
	{
		_facade = facade;
	}

	@Override
	public void handleHttpRequest ( HttpRequest request, HttpResponse response, HttpControl control ) throws Exception
	{
		DeviceProxy devices = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);

		String devicePath = (String) request.data("api-parameter-id");
		DeviceVO device = devices.getDevice(devicePath);

		// Ids may arrive without the leading slash of a device path: for id "dev/video0",
		// "dev/video0" is tried first, then "/dev/video0".
		if (!(device instanceof VideoDeviceVO))
		{
			device = devices.getDevice("/" + devicePath);

			if (!(device instanceof VideoDeviceVO))
			{
				// Returning after nextHandler ensures this handler never also writes a response
				// for a request it passed on.
				control.nextHandler();
				return;
			}
		}

		// device is reassigned above, so the lambda needs this effectively final copy.
		DeviceVO finalDevice = device;
		_executor.execute(() -> {

			try
			{
				VideoDeviceVO videoDevice = (VideoDeviceVO)finalDevice;

				if (videoDevice == null)
				{
					control.execute(() -> response.status(404).content("404: Invalid Video Device specified!").end());
				}
				else if (videoDevice.getThumbnail() == null || !videoDevice.getThumbnail().exists())
				{
					// A missing thumbnail reference and a file that no longer exists both produce
					// the same 404.
					control.execute(() -> response
							.status(404)
							.content("404: Video device " + finalDevice.getName() + " thumbnail NOT FOUND!")
							.end());
				}
				else
				{
					// The whole file is read on the pool thread, so the server-thread lambda only
					// captures the finished byte array.
					byte[] image = FileUtil.readBytes(videoDevice.getThumbnail());
					control.execute(() -> response.header("Content-Type", "image/png").content(image).end());
				}
			}
			catch (IOException exception)
			{
				// A read failure is logged and answered with the same 404 as a missing thumbnail.
				LOGGER.log(Level.WARNING, "Failed to find preview for video device " + finalDevice.getName(), exception);
				control.execute(() -> response
						.status(404)
						.content("404: Video device " + finalDevice.getName() + " thumbnail NOT FOUND!")
						.end());
			}
		});
	}
}
