/**
 * Checked signal that readUntil throws at end of input and parse catches to stop quietly.
 */
public final class ParseStopException extends Exception
{
}
