// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.parsing;

/** Stand-in for the host application's typed string: text with its format. */
public class StringMimeType {
    public enum FORMAT_TYPE { JSON, TEXT }

    private final FORMAT_TYPE _format;
    private final String _content;

    public StringMimeType(FORMAT_TYPE format, String content) {
        _format = format;
        _content = content;
    }

    public static StringMimeType ofJSON(String content) {
        return new StringMimeType(FORMAT_TYPE.JSON, content);
    }

    public FORMAT_TYPE getFormat() {
        return _format;
    }

    public String getContent() {
        return _content;
    }
}
