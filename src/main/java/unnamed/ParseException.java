package unnamed;

/**
 * An XML parse error; code 1 means a referenced image was not found.
 */
public class ParseException extends Exception
{
    public byte code;

    public ParseException(String message, int line, int column)
    {
        super(message);
    }

    public ParseException(String message, byte code, int line, int column)
    {
        super(message);
        this.code = code;
    }
}
