/*
 * Serves versioned API documentation under /api/<version>/docs as a webbit HTTP handler and passes
 * any other request to the next handler. The rest of the URI after the docs prefix is first looked
 * up as a resource in the plugin's docs/<version> folder. When no such resource exists, the first
 * two path segments are matched against the public API groups and their methods to choose an
 * index, group or method template. Files ending in ghtml are rendered through a Groovy template
 * engine; any other file is sent as raw bytes.
 */
package cattura.web.api.services;

import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.parsing.JSON;
import cattura.web.api.vos.APIBuilder;
import cattura.web.server.vos.RequestResponseHelper;
import cattura.web.server.vos.TemplateEngine;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class APIDocumentationService
  implements HttpHandler
{

  private static final Splitter PATH_SPLITTER = Splitter.on( '/' )
    .omitEmptyStrings();
  private static final Splitter SEGMENT_SPLITTER = Splitter.on( CharMatcher.anyOf( "/\\" ) )
    .omitEmptyStrings();
  /**
   * Anchored at the start of the URI; group 1 captures the numeric API version, and group 0 is the
   * whole prefix later stripped off to form the resource path.
   */
  private static final Pattern REGEX = Pattern.compile( "^/api/(\\d+)/docs" );
  private static final String INDEX = "index.ghtml";
  private static final String VIEW_GROUP = "group.ghtml";
  private static final String VIEW_METHOD = "method.ghtml";
  private static final String RESOURCES = "docs";

  private PluginInfo _info;
  private APIBuilder _api;

  /**
   * One engine instance is shared by every request this handler receives.
   */
  private final TemplateEngine engine = new TemplateEngine.GroovyTemplateEngine();

  public APIDocumentationService( APIBuilder api, PluginInfo info )
  {
    _api = api;
    _info = info;
  }

  @Override
  public void handleHttpRequest( final HttpRequest request, final HttpResponse response, final HttpControl control )
    throws Exception
  {
    final RequestResponseHelper helper = new RequestResponseHelper( request, response );

    // Only handle requests below /api/<version>/docs
    final String uri = helper.uri();
    final Matcher matcher = REGEX.matcher( uri );
    if ( !matcher.find() )
    {
      control.nextHandler();
      return;
    }

    // If the documentation request has no trailing slash, redirect
    if ( request.uri()
      .equals( matcher.group( 0 ) ) )
    {
      // Answers with a 302 to the same URI plus a trailing slash and stops; the follow-up request
      // matches again and continues below.
      response.header( "Location", uri + "/" )
        .status( 302 )
        .end( );
      return;
    }

    // Resource request path
    int apiVersion = Integer.parseInt( matcher.group( 1 ) );
    // For "/api/2/docs/users/create" the path becomes "/users/create"; only "%20" is decoded, and
    // other percent escapes stay as they are.
    String path = uri.substring( matcher.group( 0 ).length() )
      .replace( "%20", " " );
    // Any ".." segment, after trimming and splitting on either slash kind, makes the request fall
    // through instead of being served from the docs folder.
    if ( leavesBase( path ) )
    {
      control.nextHandler();
      return;
    }
    Map<String, Object> args = Maps.newLinkedHashMap( );
    for (String key : request.queryParamKeys()) {
      final List<String> paramsForKey = request.queryParams(key);
      if (paramsForKey.isEmpty()) {
        continue;
      }

      // A key given once maps to its single string, while a repeated key maps to the whole list,
      // so templates must handle both shapes.
      if (paramsForKey.size() == 1) {
        args.put(key, paramsForKey.get(0));
      } else {
        args.put(key, paramsForKey);
      }
    }

    String fileName = path;
    cattura.plugins.loader.PluginInfo.Resource file = _info.getResource( RESOURCES, String.valueOf( apiVersion ), fileName );

    // This is not an API doc... must be a group or a method
    if ( !file.isFile() )
    {
      // Empty segments are dropped, so both "/" and "" give no segments and select the index
      // template.
      final List<String> pathbits = PATH_SPLITTER.splitToList( path );

      // Find category
      APIBuilder.APIGroup group = null;
      APIBuilder.APIMethod method = null;

      // If there was no meaningful request path, then this is an index request
      if ( pathbits.isEmpty() )
      {
        fileName = INDEX;
      }

      // Is there a category worth rendering?
      if ( pathbits.size() >= 1 )
      {
        for ( APIBuilder.APIGroup aGroup : _api.getPublicGroups() )
        {
          if ( aGroup.getName()
            .equals( pathbits.get( 0 ) ) )
          {
            group = aGroup;
            break;
          }
        }
      }

      // Is there a method worth rendering?
      if ( pathbits.size() >= 2 && group != null )
      {
        // Methods are searched only inside the group matched by the first segment.
        for ( APIBuilder.APIMethod aMethod : group.getMethods() )
        {
          if ( aMethod.getName()
            .equals( pathbits.get( 1 ) ) )
          {
            method = aMethod;
            break;
          }
        }
      }


      if ( group != null )
      {
        args.put( "group", group );
        fileName = VIEW_GROUP;
      }

      // A matched method overrides the group template, and args then hold both "group" and
      // "method"; for example, "/users/create" with group "users" having method "create" renders
      // method.ghtml.
      if ( method != null )
      {
        args.put( "method", method );
        fileName = VIEW_METHOD;
      }

      file = _info.getResource( RESOURCES, String.valueOf( apiVersion ), fileName );
      if ( !file.isFile() )
      {
        file = _info.getResource( RESOURCES, String.valueOf( apiVersion ), fileName );
      }
    }

    // If the file does not exist, not our problem
    if ( !file.isFile() )
    {
      // This also covers an unknown group name with a non-empty path, because fileName then stays
      // the raw path that was already missing.
      control.nextHandler();
      return;
    }

    // Write the resource out
    if ( file.extension()
      .equals( "ghtml" ) )
    {
      // The template sees request, plugin, JSON, api, args and version under these names.
      response.header( "Content-Type", "text/html" )
        .content( engine.render( file.read()
          .getVal(), Maps.newLinkedHashMap( ImmutableMap.builder( )
          .put( "request", request )
          .put( "plugin", _info )
          .put( "JSON", JSON.JSON )
          .put( "api", _api )
          .put( "args", args )
            .put("version", apiVersion)
            .build( ) ) ) )
        .end( );
    }
    else
    {
      response.header( "Content-Type", file.type() )
        .content( file.readBytes()
          .getVal() )
        .end( );
    }
  }

  /**
   * Returns true when any segment would step up a directory.
   */
  private static boolean leavesBase( final String path )
  {
    for ( String segment : SEGMENT_SPLITTER.split( path ) )
    {
      if ( segment.trim()
        .equals( ".." ) )
      {
        return true;
      }
    }
    return false;
  }

}
