// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.controller.commands;

import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.LectureTemplateOptionHistoryProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.integration.OAuthProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.PublishRequest;
import cattura.agents.configuration.model.vos.PublishSession;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTOCHelper;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageTranscriptHelper;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.data_provider.elements.OAuthToken;
import com.cattura.share.processor.data_provider.elements.TableOfContents;
import com.cattura.share.processor.data_provider.elements.Transcript;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Stand-in for the host's commands that the plug-in's notifications reach. A command that works
 * on a Request sets its result there; a failure is thrown back to the sender.
 */
public class HostCommand extends SimpleCommand {
    private static final Logger LOGGER = Logger.getLogger(HostCommand.class.getName());
    private static final List<String> NAMES = List.of("REQUEST_START_CAPTURE", "TEST_LECTURE_TEMPLATE",
        "CREATE_LECTURE_TEMPLATE", "DELETE_LECTURE_TEMPLATE", "HANDLE_EXCEPTION", "UPDATE_VIDEO_SEGMENT",
        "DELETE_VIDEO_SEGMENT", "RENAME_TRANSCRIPT_SPEAKER", "UPDATE_TRANSCRIPT_HIGHLIGHTS", "CLEAR_TRANSCRIPT",
        "UPDATE_MEDIA_PACKAGE", "MANUAL_PUBLISH_CAPTURE_OUTPUT", "VERIFY_PUBLISHER_CONFIG", "UPDATE_LOGIN",
        "DELETE_LOGIN", "VALIDATE_LOGIN");
    private static final int TEST_SECONDS = 10;

    public static void registerAll(Facade facade) {
        HostCommand command = new HostCommand();
        NAMES.forEach(name -> facade.registerCommand(name, command));
    }

    @Override
    public void execute(INotification notification) {
        try {
            run(notification.getName(), notification.getBody());
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    private void run(String name, Object body) throws Exception {
        if (name.equals("REQUEST_START_CAPTURE")) {
            this.<CaptureSessionProxy>proxy(CaptureSessionProxy.NAME).start((CaptureRequest) body);
        } else if (name.equals("TEST_LECTURE_TEMPLATE")) {
            ((CaptureRequest) body).setDuration(TEST_SECONDS);
            this.<CaptureSessionProxy>proxy(CaptureSessionProxy.NAME).start((CaptureRequest) body);
        } else if (name.equals("HANDLE_EXCEPTION")) {
            handleException(body);
        } else if (name.equals("MANUAL_PUBLISH_CAPTURE_OUTPUT")) {
            PublishRequest request = (PublishRequest) body;
            MediaPackage mediaPackage = mediaPackages().getMediaPackage(request.getMediaPackageID());
            if (mediaPackage == null) request.finished(new PublishSession.Result(false, "No such media package"));
            else this.<TaskQueueProxy>proxy(TaskQueueProxy.NAME).enqueue(
                this.<PublishingProxy>proxy(PublishingProxy.NAME).new PublishTask(request, mediaPackage));
        } else if (name.equals("VERIFY_PUBLISHER_CONFIG")) {
            PublishRequest request = (PublishRequest) body;
            PublishingProxy.AuthenticationResult result = this.<PublishingProxy>proxy(PublishingProxy.NAME)
                .verifyPublisherConfiguration(request.getPlatform(), request.getConfiguration()).get();
            if (result.getType() == PublishingProxy.AuthenticationResult.Type.PASS)
                this.<LectureTemplateOptionHistoryProxy>proxy(LectureTemplateOptionHistoryProxy.NAME)
                    .addHistoryInstance(request.getPlatform(), request.getConfiguration());
            request.finished(result);
        } else {
            Request request = (Request) body;
            request.set(answer(name, request.getSettings()));
        }
    }

    private Object answer(String name, Settings settings) throws Exception {
        if (name.equals("CREATE_LECTURE_TEMPLATE")) return createTemplate(settings);
        if (name.equals("DELETE_LECTURE_TEMPLATE")) {
            CaptureTemplateProxy templates = proxy(CaptureTemplateProxy.NAME);
            return templates.findTemplate(settings.getString("id").orElse(null)).map(templates::removeTemplate).orElse(false);
        }
        if (name.endsWith("_LOGIN")) return login(name, settings);
        MediaPackage mediaPackage = mediaPackages().getMediaPackage(settings.getString("id").orElse(null));
        if (mediaPackage == null) return false;
        switch (name) {
            case "UPDATE_VIDEO_SEGMENT": {
                TableOfContents.Entry entry = JSON.JSON.parse(settings.getString("entry").orElseThrow(), TableOfContents.Entry.class).getOrRethrow();
                TableOfContents contents = new MediaPackageTOCHelper(mediaPackage).getTableOfContents();
                long seconds = settings.getInteger("timestamp").orElseThrow();
                contents.getEntries().removeIf(e -> e.getSourceID().equals(entry.getSourceID())
                    && (e.getTimestamp().getTimestamp().toSeconds() == seconds
                    || e.getTimestamp().getMilliseconds() == entry.getTimestamp().getMilliseconds()));
                contents.getEntries().add(entry);
                contents.getEntries().sort(Comparator.comparingLong(e -> e.getTimestamp().getMilliseconds()));
                return entry;
            }
            case "DELETE_VIDEO_SEGMENT": {
                long seconds = settings.getInteger("timestamp").orElseThrow();
                String sourceId = settings.getString("sourceId").orElseThrow();
                return new MediaPackageTOCHelper(mediaPackage).getTableOfContents().getEntries()
                    .removeIf(e -> e.getSourceID().equals(sourceId) && e.getTimestamp().getTimestamp().toSeconds() == seconds);
            }
            case "RENAME_TRANSCRIPT_SPEAKER": {
                Transcript transcript = (Transcript) new MediaPackageTranscriptHelper(mediaPackage).getTranscript().getOrRethrow();
                String oldName = settings.getString("oldSpeakerName").orElseThrow();
                String newName = settings.getString("newSpeakerName").orElseThrow();
                transcript.getSegments().stream().filter(s -> oldName.equals(s.getSpeaker())).forEach(s -> s.setSpeaker(newName));
                return transcript;
            }
            case "UPDATE_TRANSCRIPT_HIGHLIGHTS": {
                Transcript transcript = (Transcript) new MediaPackageTranscriptHelper(mediaPackage).getTranscript().getOrRethrow();
                Object highlights = json(settings, "highlights");
                transcript.setHighlights(highlights instanceof List ? (List<Object>) highlights : List.of());
                return transcript;
            }
            case "CLEAR_TRANSCRIPT":
                return mediaPackage.getOutputs().values().removeIf(element -> element instanceof Transcript);
            case "UPDATE_MEDIA_PACKAGE": {
                settings.getString("title").filter(title -> !title.isEmpty()).ifPresent(mediaPackage::setTitle);
                Object tags = json(settings, "tags");
                if (tags instanceof List) mediaPackage.setTags((List<String>) tags);
                return mediaPackage;
            }
            default:
                throw new IllegalArgumentException("No such command: " + name);
        }
    }

    private TemplateGraph createTemplate(Settings settings) throws Exception {
        CaptureTemplateProxy templates = proxy(CaptureTemplateProxy.NAME);
        String id = settings.getString("id").filter(value -> !value.isEmpty()).orElse(UUID.randomUUID().toString());
        TemplateGraph template = templates.findTemplate(id).orElseGet(TemplateGraph::new);
        template.setID(id);
        settings.getString("title").filter(value -> !value.isEmpty()).ifPresent(template::setTitle);
        settings.getString("description").filter(value -> !value.isEmpty()).ifPresent(template::setDescription);
        File storage = this.<FileStorageProxy>proxy(FileStorageProxy.NAME).getFolder();
        template.setRoot(new File(storage, "templates" + File.separator + id).getPath());
        Object graph = json(settings, "graph");
        String graphPath = settings.getString("graphPath").orElse("");
        if (graph == null && !graphPath.isEmpty())
            graph = JSON.JSON.parse(Files.asCharSource(new File(storage, graphPath), StandardCharsets.UTF_8).read()).getOrRethrow();
        if (graph instanceof Map) template.setGraph((Map<String, Object>) graph);
        if (template.getTitle() == null) template.setTitle(id);
        templates.saveTemplate(template);
        return template;
    }

    private OAuthProxy.OAuthServiceCredentials login(String name, Settings settings) {
        OAuthProxy logins = proxy(OAuthProxy.NAME);
        OAuthProxy.OAuthServiceCredentials login = logins.findLoginByIdOrToken(settings.getString("token").orElse(null)).orElse(null);
        if (login == null) return null;
        if (name.equals("DELETE_LOGIN")) {
            logins.deleteLogin(login);
        } else if (name.equals("VALIDATE_LOGIN")) {
            logins.validate(login);
        } else {
            settings.getString("label").filter(label -> !label.isEmpty()).ifPresent(login::setLabel);
            settings.getBoolean("shared").filter(shared -> login.isFromPortal()).ifPresent(login::setTiedToPortalToken);
            String token = settings.getString("oauthToken").orElse("");
            if (!token.isEmpty()) {
                OAuthToken oauthToken = new OAuthToken();
                oauthToken.populate(StringMimeType.ofJSON(token));
                login.setToken(oauthToken.getToken());
                login.setSecret(oauthToken.getSecret());
                login.setRefreshToken(oauthToken.getRefreshToken());
            }
        }
        return login;
    }

    /** Logs an exception or incident report and sends it as an internal event. */
    private void handleException(Object body) {
        Object data = body;
        if (body instanceof Exception) {
            LOGGER.log(Level.WARNING, "Host was handed an exception", (Exception) body);
            data = ExceptionUtils.convertToMap((Exception) body);
        } else if (body instanceof IncidentReport) {
            LOGGER.log(((IncidentReport) body).getLevel(), ((IncidentReport) body).getMessage());
        }
        sendNotification("EMIT_EVENT", new Event(EventType.INCIDENT, data));
    }

    /** A JSON parameter: text is parsed, a structure from a JSON body is taken as it is. */
    private static Object json(Settings settings, String key) {
        Object value = settings.get(key).orElse(null);
        if (value instanceof String) return ((String) value).isEmpty() ? null : JSON.JSON.parse((String) value).getOrRethrow();
        return value;
    }

    private MediaPackageProxy mediaPackages() {
        return proxy(MediaPackageProxy.NAME);
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(String name) {
        return (T) getFacade().retrieveProxy(name);
    }
}
