/*
 * Registers the media package endpoints of the "mediaPackages" API group when the object is
 * constructed. They cover table-of-contents entries per source, attaching outputs, transcripts and
 * package updates. Each handler reads its parameters through its own APIMethod and loads the
 * package from the proxy. Read-only routes answer directly from helper objects built over the
 * package. Changing routes either build a Request, send a named notification through the
 * application facade and read the result back from that same Request, or hand the whole call to a
 * NotificationRequestHandler. Source ids taken from the URL are resolved against the package's
 * sources, with or without a leading slash, before they are used.
 */
package cattura.web.api.v2;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTOCHelper;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTranscriptHelper;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.web.api.exceptions.NotFoundException;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.NotificationRequestHandler;

import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.elements.Timestamp;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * API methods for working with media packages.
 */
public class MediaPackagesAPI
{
    /**
     * Held as the application facade so handlers can both send notifications and look up other
     * proxies by name.
     */
    private final ApplicationFacade _facade;
    private final MediaPackageProxy _proxy;
    private final APIBuilder _builder;
    private final APIBuilder.APIGroup _group;
    /**
     * Turns JSON strings from request parameters into typed elements, such as a table-of-contents
     * entry or an attached output.
     */
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();

    public MediaPackagesAPI(Facade facade,
                            MediaPackageProxy proxy,
                            APIBuilder builder)
    {
        // The cast fails with a ClassCastException at construction if the given facade is not an
        // ApplicationFacade.
        _facade = (ApplicationFacade) facade;
        _builder = builder;
        _proxy = proxy;
        _group = _builder.group("mediaPackages", "Media Packages",
                "Methods to work with media packages.", 2);

        // Runs last because registering the methods reads _group, _proxy, _builder and _facade,
        // which must already be assigned.
        build();
    }

    /**
     * Build the API methods to add to the API.
     */
    private void build()
    {
        // The holder lets the handler lambda refer to the APIMethod it is being attached to. The
        // lambda is created inside the expression that produces that method, so a plain local
        // could not be named there, and get() is only called when a request arrives, after set has
        // run.
        AtomicReference<APIBuilder.APIMethod> getTableOfContentsEntryForSourceIdAtTimestamp = new AtomicReference<>();
        getTableOfContentsEntryForSourceIdAtTimestamp.set(
                _group.method("getTableOfContentsEntryForSourceIdAtTimestamp",
                        "mediaPackages/{id}/tableOfContents/{+sourceId}/{timestampSeconds}",
                        "Returns a single entry in the Table of Contents for a single sourceId for a " +
                                "media package."
                )
                        .verb("GET")
                        .param("string", "id", "The ID of the media package to get the Table of Contents for.")
                        .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
                        .param("integer", "timestampSeconds", "Timestamp, in seconds, to get the entry of.")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            // Keys are the parameter names declared above ("id", "sourceId",
                            // "timestampSeconds").
                            Map<String, Object> parameters =
                                    getTableOfContentsEntryForSourceIdAtTimestamp.get().getParameters(httpRequest);

                            MediaPackage mediaPackage = _proxy.getMediaPackage((String) parameters.get("id"));
                            MediaPackageTOCHelper helper = new MediaPackageTOCHelper(mediaPackage);
                            // Besides normalising the source id, this throws NotFoundException
                            // when the package lookup returned null, so the code below always has
                            // a package.
                            String sourceId = getCorrectSourceIdFromMediaPackage(
                                    (String) parameters.get("sourceId"), mediaPackage);
                            // Going through Number accepts whatever numeric type parameter parsing
                            // produced and narrows it to int.
                            int timestampSeconds = ((Number) parameters.get("timestampSeconds")).intValue();

                            // Linear scan of this source's entries. The first entry whose
                            // timestamp, in whole seconds as given by toSeconds(), equals the
                            // requested value is returned.
                            for (TableOfContents.Entry entry : helper.getTableOfContents()
                                    .forSourceId(sourceId).asList())
                            {
                                if (entry.getTimestamp().getTimestamp().toSeconds() == timestampSeconds)
                                {
                                    httpResponse
                                            .header("Content-Type", "application/json")
                                            .content(entry.to("").getContent())
                                            .end();

                                    // Returning here keeps the 404 fallback below from writing a
                                    // second response.
                                    return;
                                }
                            }

                            // No entry matched the timestamp, so the response is 404 with a JSON
                            // null body.
                            httpResponse
                                    .header("Content-Type", "application/json")
                                    .status(404)
                                    .content("null")
                                    .end();
                        })
        );

        // Same route as the GET above; only the DELETE verb tells the two apart.
        AtomicReference<APIBuilder.APIMethod> removeTableOfContentsEntryForSourceIdAtTimestamp = new AtomicReference<>();
        removeTableOfContentsEntryForSourceIdAtTimestamp.set(
                _group.method("removeTableOfContentsEntryForSourceIdAtTimestamp",
                        "mediaPackages/{id}/tableOfContents/{+sourceId}/{timestampSeconds}",
                        "Remove a single entry from the Table of Contents."
                )
                        .verb("DELETE")
                        .param("string", "id", "The ID of the media package to get the Table of Contents for.")
                        .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
                        .param("integer", "timestampSeconds", "Timestamp, in seconds, to remove.")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            Map<String, Object> parameters =
                                    removeTableOfContentsEntryForSourceIdAtTimestamp.get().getParameters(httpRequest);

                            MediaPackage mediaPackage = _proxy.getMediaPackage((String) parameters.get("id"));
                            String sourceId = getCorrectSourceIdFromMediaPackage(
                                    (String) parameters.get("sourceId"), mediaPackage);
                            int timestampSeconds = ((Number) parameters.get("timestampSeconds")).intValue();

                            // The notification payload carries the package id, the resolved source
                            // id and the timestamp in seconds as Settings for whoever handles the
                            // notification.
                            Request request = new Request(new Settings.Default(
                                    ImmutableMap.<String, Object>builder()
                                            .put("id", mediaPackage.getID())
                                            .put("sourceId", sourceId)
                                            .put("timestamp", timestampSeconds)
                                            .build()));

                            // The result is expected to be placed on the same Request object,
                            // which is read right after the notification is sent.
                            _facade.sendNotification(
                                    "DELETE_VIDEO_SEGMENT",
                                    request);

                            Object response = request.get();

                            // The check is by reference against Boolean.FALSE. Only that value
                            // gives a 404; any other result, null included, keeps the default
                            // status and is returned as JSON.
                            if (response == Boolean.FALSE)
                                httpResponse.status(404);

                            httpResponse
                                    .header("Content-Type", "application/json")
                                    .content(stringify(response))
                                    .end();
                        })
        );

        // Same route again with POST. This one adds an entry or replaces the one at that
        // timestamp.
        AtomicReference<APIBuilder.APIMethod> updateTableOfContentsEntryForSourceIdAtTimestamp = new AtomicReference<>();
        updateTableOfContentsEntryForSourceIdAtTimestamp.set(
                _group.method("updateTableOfContentsEntryForSourceIdAtTimestamp",
                        "mediaPackages/{id}/tableOfContents/{+sourceId}/{timestampSeconds}",
                        "Add or update a single entry in the Table of Contents."
                )
                        .verb("POST")
                        .param("string", "id", "The ID of the media package to get the Table of Contents for.")
                        .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
                        .param("integer", "timestampSeconds", "Timestamp, in seconds, to add.")
                        .param("json", "entry", "TableOfContents.Entry object.")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            Map<String, Object> parameters =
                                    updateTableOfContentsEntryForSourceIdAtTimestamp.get().getParameters(httpRequest);
                            MediaPackage mediaPackage = _proxy.getMediaPackage((String) parameters.get("id"));
                            String sourceId = getCorrectSourceIdFromMediaPackage(
                                    (String) parameters.get("sourceId"), mediaPackage);
                            int timestampSeconds = ((Number) parameters.get("timestampSeconds")).intValue();
                            String entryJSON = (String) parameters.get("entry");
                            // A body that does not parse as a TableOfContents.Entry gives null
                            // here and is answered with 400 below.
                            TableOfContents.Entry entry =
                                    _serializer.elementFromString(
                                            new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, entryJSON),
                                            TableOfContents.Entry.class)
                                            .orElse(null);

                            if (entry == null)
                            {
                                httpResponse
                                        .header("Content-Type", "application/json")
                                        .status(400)
                                        .content("null")
                                        .end();

                                return;
                            }

                            // The source id from the URL always overrides any source id inside the
                            // posted entry.
                            entry.setSourceID(sourceId);

                            // A timestamp given in the body wins. The URL value is only a
                            // fallback; for example, a body without a timestamp posted to .../42
                            // gets Timestamp(42, SECONDS).
                            if (entry.getTimestamp() == null)
                                entry.setTimestamp(new Timestamp(timestampSeconds, TimeUnit.SECONDS));

                            // No separate sourceId key is sent: the source id travels inside the
                            // entry, which was set above and is re-serialised to a JSON string
                            // here.
                            Request request = new Request(new Settings.Default(
                                    ImmutableMap.<String, Object>builder()
                                            .put("id", mediaPackage.getID())
                                            .put("timestamp", timestampSeconds)
                                            .put("entry", entry.to("").getContent())
                                            .build()));

                            _facade.sendNotification(
                                    "UPDATE_VIDEO_SEGMENT",
                                    request);

                            Object response = request.get();

                            if (response == Boolean.FALSE)
                                httpResponse.status(404);

                            httpResponse
                                    .header("Content-Type", "application/json")
                                    .content(stringify(response))
                                    .end();
                        })
        );

        // Returns every table-of-contents entry for one source of the package, serialised as a
        // JSON list.
        AtomicReference<APIBuilder.APIMethod> getTableOfContentsForSourceId = new AtomicReference<>();
        getTableOfContentsForSourceId.set(
                _group.method("getTableOfContentsForSourceId",
                        "mediaPackages/{id}/tableOfContents/{+sourceId}",
                        "Returns the Table of Contents for a single sourceId for a media package."
                )
                        .verb("GET")
                        .param("string", "id", "The ID of the media package to get the Table of Contents for.")
                        .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            Map<String, Object> parameters =
                                    getTableOfContentsForSourceId.get().getParameters(httpRequest);

                            MediaPackage mediaPackage = _proxy.getMediaPackage((String) parameters.get("id"));
                            MediaPackageTOCHelper helper = new MediaPackageTOCHelper(mediaPackage);
                            String sourceId = getCorrectSourceIdFromMediaPackage(
                                    (String) parameters.get("sourceId"), mediaPackage);

                            httpResponse
                                    .header("Content-Type", "application/json")
                                    .content(helper.getTableOfContents()
                                            .forSourceId(sourceId)
                                            .to("")
                                            .getContent())
                                    .end();
                        })
        );

        // Attaches an arbitrary element posted as JSON to the package under the given output key.
        AtomicReference<APIBuilder.APIMethod> attachToMediaPackage = new AtomicReference<>();
        attachToMediaPackage.set(
                _group.method("attachToMediaPackage", "mediaPackages/{id}/outputs/{key}",
                        "Attaches an output element to a media package.")
                        .verb("POST")
                        .param("string", "id", "The ID of the media package you want to attach " +
                                "this element to.")
                        .param("string", "key", "The key for this output.")
                        .param("json", "element", "The element object for this output.")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            Map<String, Object> parameters = attachToMediaPackage.get().getParameters(httpRequest);
                            String key = (String) parameters.get("key");

                            // The file storage proxy is fetched from the facade on each request,
                            // by its registered name.
                            FileStorageProxy storageProxy = (FileStorageProxy) _facade.retrieveProxy(FileStorageProxy.NAME);
                            MediaPackage mediaPackage = _proxy.getMediaPackage((String) parameters.get("id"));
                            // For an unknown id or the INVALID sentinel, nothing is attached and
                            // the response is a normal-status JSON null rather than a 404.
                            if (mediaPackage == null || mediaPackage == MediaPackage.Option.INVALID)
                            {
                                httpResponse.header("Content-Type", "application/json").content("null").end();
                                return;
                            }
                            final Element data = _serializer.elementFromString(
                                    new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, (String) parameters.get("element")),
                                    Element.class)
                                    .get();

                            // Resolve asset paths that refer to known file storage entries
                            if (data instanceof Asset)
                            {
                                Asset asset = (Asset) data;
                                // An asset path that matches no file storage entry is kept exactly
                                // as posted. A match is swapped for the absolute path of that
                                // entry's file.
                                FileStorageEntry storageEntry = storageProxy.findEntryByPath(asset.getPath());
                                if (storageEntry != null)
                                    asset.setPath(storageEntry.getFile().getAbsolutePath());
                            }
                            // The response echoes the element as attached, so a client sees any
                            // rewritten asset path.
                            mediaPackage.attach(key, data);
                            httpResponse
                                    .header("Content-Type", "application/json")
                                    .content(data.to("").getContent())
                                    .end();
                        })
        );

        // For these routes the APIMethod is a final local assigned before its handler is set, so
        // no AtomicReference holder is needed.
        final APIBuilder.APIMethod renameTranscriptSpeaker = _group.method("renameTranscriptSpeaker", "mediaPackages/{id}/transcript/speaker",
                "Rename a speaker in a transcript")
                .verb("POST")
                .param("string", "id", "The ID of the media package to attach highlights to")
                .param("string", "oldSpeakerName", "The speaker to rename")
                .param("string", "newSpeakerName", "The new speaker name");

        // All handling is delegated to NotificationRequestHandler, built with the facade, the
        // notification name, this method (for its parameters) and the builder's JSON parser. No
        // response is built in this class.
        renameTranscriptSpeaker.handler(
                new NotificationRequestHandler(_facade,
                        "RENAME_TRANSCRIPT_SPEAKER",
                        renameTranscriptSpeaker, _builder.getJSON()));

        final APIBuilder.APIMethod updateTranscriptHighlights = _group.method("updateTranscriptHighlights", "mediaPackages/{id}/transcript/highlights",
                "Update the highlights attached to this transcript.")
                .verb("POST")
                .param("string", "id", "The ID of the media package to attach highlights to")
                .param("json", "highlights", "JSON list of highlights to attach to transcript");

        updateTranscriptHighlights.handler(
                new NotificationRequestHandler(_facade,
                        "UPDATE_TRANSCRIPT_HIGHLIGHTS",
                        updateTranscriptHighlights, _builder.getJSON()));

        final APIBuilder.APIMethod getTranscript = _group.method("getTranscript", "mediaPackages/{id}/transcript",
                "Get the transcript for a media package.")
                .verb("GET")
                .param("string", "id", "The ID of the media package to get the transcript of.");

        // getOrRethrow raises the helper's failure instead of returning an empty result. The value
        // is then cast to Transcript and serialised as the response body.
        getTranscript.handler((httpRequest, httpResponse, httpControl) ->
                {
                    Map<String, Object> parameters = getTranscript.getParameters(httpRequest);
                    MediaPackage mediaPackage = _proxy.getMediaPackage((String) parameters.get("id"));
                    MediaPackageTranscriptHelper helper = new MediaPackageTranscriptHelper(mediaPackage);

                    httpResponse
                            .header("Content-Type", "application/json")
                            .content(((Transcript) helper.getTranscript().getOrRethrow()).to("").getContent())
                            .end();
                }
        );

        // Shares its path with getTranscript and differs only by the DELETE verb.
        final APIBuilder.APIMethod clearTranscript = _group.method("clearTranscript", "mediaPackages/{id}/transcript",
                "Remove the transcript associated to this media package.")
                .verb("DELETE")
                .param("string", "id", "The ID of the media package to clear the transcript of.");

        clearTranscript.handler(
                new NotificationRequestHandler(_facade,
                        "CLEAR_TRANSCRIPT",
                        clearTranscript,
                        _builder.getJSON()));

        // Title and tags are passed unchanged to the UPDATE_MEDIA_PACKAGE notification through
        // NotificationRequestHandler.
        final APIBuilder.APIMethod updateMediaPackage = _group.method("updateMediaPackage", "mediaPackages/{id}",
                "Updates a media package.")
                .verb("POST")
                .param("string", "id", "The ID of the media package you want to update.")
                .param("string", "title", "New title of media package.")
                .param("json", "tags", "New tags for the media package, as JSON.", "");

        updateMediaPackage.handler(
                new NotificationRequestHandler(_facade,
                        "UPDATE_MEDIA_PACKAGE",
                        updateMediaPackage,
                        _builder.getJSON()));
    }

    /**
     * Stringify the given object by using the currently configured JSONParser.
     *
     * @param object Object to stringify.
     * @return String version of the JSON object.
     */
    private String stringify(Object object)
    {
        // Uses the same JSON parser the builder was configured with. getOrRethrow raises a
        // serialisation failure instead of returning a value.
        return _builder.getJSON().stringify(object).getOrRethrow();
    }

    /**
     * Get the correct source ID for the given media package, based on the given
     * input source ID.
     *
     * @param inputSourceId Source ID to resolve.
     * @param mediaPackage  Media package to resolve against.
     * @return Correct source ID.
     * @throws IllegalArgumentException if the source ID is not valid.
     * @throws NotFoundException if there is no such media package.
     */
    private String getCorrectSourceIdFromMediaPackage(String inputSourceId, MediaPackage mediaPackage) throws NotFoundException
    {
        // Handlers call this before touching the package, so a missing package surfaces as
        // NotFoundException from here.
        if (mediaPackage == null)
            throw new NotFoundException("No such media package");

        // The exact key is tried first, then the key with a leading slash. For example, with
        // sources keyed "/camera1", an input of "camera1" resolves to "/camera1", and "/camera1"
        // matches directly.
        if (mediaPackage.getSources().containsKey(inputSourceId))
            return inputSourceId;

        if (mediaPackage.getSources().containsKey("/" + inputSourceId))
            return "/" + inputSourceId;

        // Neither form is a source of this package; the message names both the input and the
        // package id.
        throw new IllegalArgumentException("No such source id " + inputSourceId + " for media package " + mediaPackage.getID());
    }

}
