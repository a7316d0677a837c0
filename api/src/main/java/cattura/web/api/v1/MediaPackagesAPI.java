/*
 * Registers HTTP endpoints to list, fetch, attach outputs to and delete the media packages held by
 * the media package proxy. The constructor creates a default ConfigSerializer and calls build.
 * build declares each route on the group and then binds its handler, and each handler reads its
 * parameters through that same APIMethod. The listing route narrows the packages with optional
 * title, date-range, status and tag filters, sorts them newest first and returns one page along
 * with the totals. The single-package routes answer 404 when the package is not found, and
 * deletion is refused with 400 while a capture session tied to the package is not idle.
 */
package cattura.web.api.v1;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageHelper;
import cattura.utils.parsing.StringMimeType;
import cattura.web.api.APIPlugin;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.Paginator;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import joptsimple.internal.Strings;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class MediaPackagesAPI {

    private ApplicationFacade _facade;
    private MediaPackageProxy _mediaPackageProxy;
    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;
    /**
     * Turns the JSON text of an attach request's "element" parameter into an Element.
     */
    private ConfigSerializer _serializer;

    public MediaPackagesAPI(Facade facade, MediaPackageProxy mediaPackageProxy, APIBuilder builder, APIBuilder.APIGroup group) {
        _facade = (ApplicationFacade)facade;
        _serializer = new ConfigSerializer.Default();
        _builder = builder;
        _mediaPackageProxy = mediaPackageProxy;
        _group = group;
        build();
    }

    private void build() {

        // The defaults give page 0 with 50 per page and date bounds of 0, which leave the date
        // filters off. The text filters default to null, meaning no filter.
        APIBuilder.APIMethod getMediaPackages =
                _group.method("getMediaPackages", "mediaPackages", "Returns a list of media packages on this unit.")
                        .param("integer", "page", "Page number", 0)
                        .param("integer", "perPage", "Number of captures per page", 50)
                        .param("string", "titleFilter", "Title filter, case insensitive", null)
                        .param("int", "dateFilterRangeStart", "Start of date filter, in milliseconds since Unix epoch", 0)
                        .param("int", "dateFilterRangeEnd", "End of date filter, in milliseconds since Unix epoch", 0)
                        .param("string", "statusFilter", "Status filter, case insensitive, can be any of the following: completed, failed, running", null)
                        .param("string", "tagFilter", "Tag filter, case insensitive", null)
                        .verb("GET");
        getMediaPackages.handler((request, response, control) -> {
            Map<String, Object> parameters = getMediaPackages.getParameters(request);

            Stream<MediaPackage> stream = _mediaPackageProxy.getMediaPackages().stream();

            // firstNonNull turns a missing filter into "", so toLowerCase is safe and an empty
            // string switches the title filter off. The match is a case-insensitive substring test
            // on the title.
            String titleFilter = ((String)MoreObjects.firstNonNull(parameters.get("titleFilter"), "")).toLowerCase();
            if( !titleFilter.isEmpty() ) {
                stream = stream.filter(m -> m.getTitle().toLowerCase().contains(titleFilter));
            }

            // Both date bounds are inclusive and compared in epoch milliseconds; a value of 0 or
            // less skips that bound. For example, a start of 1000 and an end of 2000 keep packages
            // created at 1000 through 2000.
            long dateFilterRangeStart = ((Number)parameters.get("dateFilterRangeStart")).longValue();
            if( dateFilterRangeStart > 0 ) {
                stream = stream.filter(m -> m.getCreationDate().getTime() >= dateFilterRangeStart);
            }

            long dateFilterRangeEnd = ((Number)parameters.get("dateFilterRangeEnd")).longValue();
            if( dateFilterRangeEnd > 0 ) {
                stream = stream.filter(m -> m.getCreationDate().getTime() <= dateFilterRangeEnd);
            }

            String statusFilterString = ((String)MoreObjects.firstNonNull(parameters.get("statusFilter"), "")).toLowerCase();
            // An unrecognised status yields no predicate, so the stream is left unfiltered. For
            // example, "pending" filters nothing, while "!failed" keeps only packages with no
            // failure reason.
            Predicate<MediaPackage> statusFilter = createStatusFilter(statusFilterString).orElse(null);
            if( statusFilter != null ) {
                stream = stream.filter(statusFilter);
            }

            String tagFilter = ((String)MoreObjects.firstNonNull(parameters.get("tagFilter"), "")).toLowerCase();
            // Keeps a package when any of its tags, lowercased, contains the lowercased filter
            // text.
            if( !Strings.isNullOrEmpty(tagFilter) ) {
                stream = stream.filter(m -> {
                    MediaPackageHelper helper = new MediaPackageHelper(m);
                    return helper.getTags()
                            .stream()
                            .anyMatch(t -> t.toLowerCase().contains(tagFilter));
                });
            }

            // The comparator takes b against a, so packages are ordered by creation date, newest
            // first.
            stream = stream.sorted((a, b) -> b.getCreationDate().compareTo(a.getCreationDate()));

            int page = ((Number)parameters.get("page")).intValue();
            int perPage = ((Number)parameters.get("perPage")).intValue();
            // All filters and the sort are applied when the stream is collected here. The
            // Paginator then splits the list into pages of perPage items, and the response gives
            // the requested page, the total, the page count and the page number as it was sent.
            Paginator paginator = new Paginator(stream.collect(Collectors.toList()), perPage);

            response.header("Content-Type", "application/json")
                    .content(
                            APIPlugin.stringify(
                                    ImmutableMap.<String, Object>builder()
                                            .put("packages", paginator.getPage(page))
                                            .put("total", paginator.getTotal())
                                            .put("pages", paginator.getNumPages())
                                            .put("page", page)
                                            .build()
                            )
                    )
                    .end();
        });

        APIBuilder.APIMethod getMediaPackage =
                _group.method("getMediaPackage", "mediaPackages/{id}", "Returns a single media package on this capture unit.")
                        .verb("GET")
                        .param("string", "id", "The ID of the media package you want to get.");
        getMediaPackage.handler((request, response, control) -> {
            Map<String, Object> parameters = getMediaPackage.getParameters(request);

            // A null result and any MediaPackage.Option value are both treated as not found and
            // answered with 404 and a body of null.
            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackage((String)parameters.get("id"));
            if( mediaPackage == null || mediaPackage instanceof MediaPackage.Option ) {
                response.status(404)
                        .header("Content-Type", "application/json")
                        .content("null")
                        .end();
                return;
            }

            response.header("Content-Type", "application/json")
                    .content(APIPlugin.stringify(mediaPackage))
                    .end();
        });

        // Attach a JSON output element to a media package.
        APIBuilder.APIMethod attachToMediaPackage =
                _group.method("attachToMediaPackage", "mediaPackages/{id}/outputs/{key}", "Attaches an output element to a media package.")
                        .verb("POST")
                        .param("string", "id", "The ID of the media package you want to attach this element to.")
                        .param("string", "key", "The key for this output.")
                        .param("json", "element", "The element object for this output.");
        attachToMediaPackage.handler((request, response, control) -> {
            Map<String, Object> parameters = attachToMediaPackage.getParameters(request);

            String key = (String)parameters.get("key");
            FileStorageProxy storageProxy = (FileStorageProxy) _facade.retrieveProxy(FileStorageProxy.NAME);

            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackage((String)parameters.get("id"));
            // This check rejects only null and the INVALID option; any other MediaPackage value
            // goes on to the attach step.
            if( mediaPackage == null || mediaPackage == MediaPackage.Option.INVALID ) {
                response.status(404)
                        .header("Content-Type", "application/json")
                        .content("null")
                        .end();
                return;
            }

            // The "element" parameter is read as JSON text and deserialized into an Element of
            // whatever concrete type the serializer produces.
            Element element = _serializer.elementFromString(
                    new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, (String)parameters.get("element")),
                    Element.class
            ).get();

            if( element instanceof Asset ) {
                // We need to convert this to the absolute path if its a file storage entry.
                Asset asset = (Asset)element;
                // When no storage entry matches the path, the lookup returns null and the asset
                // keeps the path it was sent with.
                FileStorageEntry storageEntry = storageProxy.findEntryByPath(asset.getPath());
                if( storageEntry != null ) {
                    asset.setPath(storageEntry.getFile().getAbsolutePath());
                }
            }

            // The element is attached under the given key. The reply is that element serialized
            // back through element.to("").
            mediaPackage.attach(key, element);
            response.header("Content-Type", "application/json")
                    .content(element.to("").getContent())
                    .end();
        });

        APIBuilder.APIMethod deleteMediaPackage =
                _group.method("deleteMediaPackage", "mediaPackages/{id}", "Deletes a media package.")
                        .verb("DELETE")
                        .param("string", "id", "The ID of the media package you want to delete.");
        deleteMediaPackage.handler((request, response, control) -> {
            Map<String, Object> parameters = deleteMediaPackage.getParameters(request);

            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackage((String)parameters.get("id"));
            if( mediaPackage == null || mediaPackage instanceof MediaPackage.Option ) {
                response.status(404)
                        .header("Content-Type", "application/json")
                        .content("null")
                        .end();
                return;
            }

            // The capture state proxy is fetched from the facade on each request, so the check
            // sees the current session states.
            CaptureStateProxy captureStateProxy = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);
            CaptureStateProxy.SessionState state = captureStateProxy.getCaptureState()
                    .getSessionStateForMediaPackageId(mediaPackage.getID())
                    .orElse(null);
            // A package with no session state, or whose session is IDLE, may be deleted; any other
            // state is refused with 400.
            if( state != null && state.getState() != MediaProcessingModule.Session.STATE.IDLE ) {
                response.header("Content-Type", "application/json")
                        .status(400)
                        .content(
                                APIPlugin.stringify(
                                        ImmutableMap.<String, Object>builder()
                                                .put("error", "Cannot delete a media package that is involved in a currently active session")
                                                .build()
                                )
                        )
                        .end();
                return;
            }

            // Deletion happens only after both the existence check and the active-session check
            // pass, and success is answered with JSON true.
            _mediaPackageProxy.deleteMediaPackage(mediaPackage);

            response.header("Content-Type", "application/json")
                    .content(APIPlugin.stringify(true))
                    .end();
        });
    }

    /**
     * Builds the status predicate. A leading "!" strips one character and negates the predicate
     * built from the rest, so "!!completed" behaves like "completed". A bare "!" recurses on "",
     * which gives no predicate. Names match case-insensitively. "running" means neither complete
     * nor failed, so together the three names split packages by those two checks.
     */
    private Optional<Predicate<MediaPackage>> createStatusFilter(String statusFilter) {
        if( statusFilter.startsWith("!") ) {
            return createStatusFilter(statusFilter.substring(1))
                    .map(Predicate::negate);
        }

        if( statusFilter.equalsIgnoreCase("completed") ) {
            return Optional.of((m) -> new MediaPackageHelper(m).isComplete());
        } else if( statusFilter.equalsIgnoreCase("failed") ) {
            return Optional.of((m) -> new MediaPackageHelper(m).getFailureReason().isPresent());
        } else if( statusFilter.equalsIgnoreCase("running") ) {
            return Optional.of((m) -> {
                MediaPackageHelper helper = new MediaPackageHelper(m);
                return !helper.isComplete() && !helper.getFailureReason().isPresent();
            });
        }

        return Optional.empty();
    }

}
