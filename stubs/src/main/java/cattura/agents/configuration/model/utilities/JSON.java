// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.utilities;

/** Stand-in for the host application's JSON service as plug-ins create it. */
public class JSON extends cattura.utils.parsing.JSON {
}
