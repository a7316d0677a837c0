// Script APIs, registered on the same builder as the Java groups.
var group = builder.group("configuration", "Configuration", "Device thumbnails and plug-in services.", 1);

group.method("getVideoDeviceThumbnail", "devices/{id}/thumbnail", "Returns the PNG thumbnail of a video device.")
    .verb("GET")
    .param("string", "id", "Path of the video device, with or without its leading slash")
    .handler(videoDeviceThumbnailHandler);

group.method("callPluginService", "plugins/{plugin}/services/{service}", "Calls a service of a loaded plug-in with JSON arguments.")
    .verb("POST")
    .param("string", "plugin", "Name of the plug-in")
    .param("string", "service", "Name of the service")
    .param("string", "args", "JSON array of the service's arguments", "[]")
    .handler(callPluginServiceHandler);
