/*
 * Streaming XML tokenizer that drives an XmlTreeBuilder by callbacks. parse alternates between
 * reading text up to '<' and a tag body up to '>', passes text to appendText and each tag to
 * openElement and/or closeElement. Tag names are lowercased by default, and readChar decodes UTF-8
 * itself when enabled. Parsing ends at the closing tag whose name matches the first opened
 * element, or at end of input, signalled by ParseStopException. rootName survives between calls,
 * so a second parse on the same instance stops at the earlier root name.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class XmlParser
{
	private Reader reader;
	private XmlTreeBuilder builder;
	private String rootName;
	/**
	 * Starts false, so without disableUtf8(false) each char from the Reader is returned as is.
	 */
	private boolean utf8Mode;
	private boolean lowerCaseTags;

	public XmlParser(XmlTreeBuilder pBuilder)
	{
		rootName = null;
		lowerCaseTags = true;
		builder = pBuilder;
	}

	public final void setLowerCaseTags(boolean pLowerCaseTags)
	{
		lowerCaseTags = pLowerCaseTags;
	}

	/**
	 * The flag is inverted: disableUtf8(false) turns decoding on.
	 */
	public final void disableUtf8(boolean disableUtf8)
	{
		utf8Mode = !disableUtf8;
	}

	private int readChar()
	{
		try
		{
			int unicode = -1;
			int res;
			res = reader.read();
			if (res ==  -1)
				return  -1;
			if (!utf8Mode)
			{
				unicode = res;
			}
			else
			{
				// Each read is masked to a byte, so decoding assumes the Reader yields byte
				// values. Bytes E2 82 AC: (0xE2 & 15) << 12 is 0x2000, (0x82 & 63) << 6 is 0x80,
				// 0xAC & 63 is 0x2C, sum 0x20AC.
				res      = res & 255;
				if ((res & 128) ==     0)
				{
					unicode  = res;
				}
				else if ((res & 248) == 240)
				{
					unicode  = (res & 7) << 18;
					// A -1 from read() masks to 255, which fails the continuation check, so
					// truncated input raises IOException here.
					res = reader.read() & 255;
					if ((res & 192) != 128)
						throw new IOException("Invalid UTF-8 format");
					unicode = unicode + ((res & 63) << 12);
					res = reader.read() & 255;
					if ((res & 192) != 128)
						throw new IOException("Invalid UTF-8 format");
					unicode = unicode + ((res & 63) << 6);
					res = reader.read() & 255;
					if ((res & 192) != 128)
						throw new IOException("Invalid UTF-8 format");
					unicode = unicode + (res & 63);
				}
				else if ((res & 240) == 224)
				{
					unicode  = (res & 15) << 12;
					res = reader.read() & 255;
					if ((res & 192) != 128)
						throw new IOException("Invalid UTF-8 format");
					unicode = unicode + ((res & 63) << 6);
					res = reader.read() & 255;
					if ((res & 192) != 128)
						throw new IOException("Invalid UTF-8 format");
					unicode = unicode + (res & 63);
				}
				else if ((res & 224) == 192)
				{
					unicode  = (res & 31) << 6;
					res = reader.read() & 255;
					if ((res & 192) != 128)
						throw new IOException("Invalid UTF-8 format");
					unicode = unicode + (res & 63);
				}
			}
			// A lead byte matching no branch leaves unicode at -1, which callers treat as end of
			// input.
			return unicode;
		}
		catch (Throwable e)
		{
			// IOException, including the format errors above, leaves parse unchecked; parse
			// catches only ParseStopException.
			throw rethrow(e);
		}
	}

	/**
	 * Reads through pChar. ParseStopException is thrown only when the first read already hits end
	 * of input, so a final partial run is returned and the next call stops.
	 */
	private String readUntil(char pChar) throws ParseStopException
	{
		StringBuffer result = new StringBuffer();
		int res = readChar();
		if (res ==  -1)
			throw new ParseStopException();
		while (res !=  -1 && res != pChar)
		{
			result.append((char) res);
			res = readChar();
		}
		// The '<' and '>' delimiters and the end of input are dropped from the result, so a tag
		// comes back without its brackets.
		if (res != -1 && res != '<' && res != '>')
			result.append((char) res);
		return result.toString();
	}

	private static boolean isWhitespace(char pChar)
	{
		return pChar ==  ' ' || pChar == '\t' || pChar == '\r' || pChar == '\n';
	}

	public final void parse(Reader pReader)
	{
		reader = pReader;
		try
		{
			while (true)
			{
				// Text between tags, whitespace included, goes to the builder, which ignores it
				// before the root opens.
				String text = readUntil('<');
				builder.appendText(text);
				// key is the tag body without brackets, for example 'item id="3"/'.
				String key = readUntil('>');
				// Tags starting with '?' or '!', such as the XML declaration, a DOCTYPE or a
				// comment, produce no callback.
				if (!key.startsWith("?") && !key.startsWith("!"))
				{
					int startpos = 0;
					int endpos = key.length();
					boolean opentag = true;
					boolean closetag = false;
					// "/x" is a closing tag; "x/" is self-closing and both opens and closes below.
					if (key.startsWith("/"))
					{
						opentag = false;
						startpos = 1;
					}
					if (key.endsWith("/"))
					{
						closetag = true;
						endpos = endpos - 1;
					}
					key = key.substring(startpos, endpos);
					int pos;
					// The name ends at the first whitespace: 'city name="A" id=2' gives name
					// "city" and attrText 'name="A" id=2'.
					for (pos = 0; pos < key.length(); pos++)
						if (isWhitespace(key.charAt(pos)))
							break;
					String name = key.substring(0, pos);
					if (lowerCaseTags)
						name = name.toLowerCase();
					Hashtable attributes = null;
					if (pos != key.length())
					{
						String attrText = key.substring(pos + 1);
						attributes = new Hashtable();
						// Each pass skips whitespace, collects the name up to '=', skips
						// whitespace and reads a quoted or bare value. A missing '=' or value ends
						// the loop and drops that attribute; whitespace before '=' stays in the
						// name, so 'a ="1"' gives key "a ".
						for (int i = 0; i < attrText.length();)
						{
							StringBuffer attrn = new StringBuffer();
							char ch;
							ch = attrText.charAt(i);
							while (isWhitespace(ch))
							{
								i++;
								if (i != attrText.length())
									ch = attrText.charAt(i);
								else
									ch = (char) -1;
							}
							if (ch == '>' || i == attrText.length())
								break;
							while (ch != '=')
							{
								attrn.append(ch);
								i++;
								if (i == attrText.length())
									break;
								ch = attrText.charAt(i);
							}
							if (i == attrText.length())
								break;
							String attrname = attrn.toString();
							i++;
							if (i == attrText.length())
								break;
							ch = attrText.charAt(i);
							while (isWhitespace(ch))
							{
								i++;
								if (i == attrText.length())
									break;
								ch = attrText.charAt(i);
							}
							// 0 means a bare value ended by whitespace, 1 a double-quoted and 2 a
							// single-quoted value.
							int attrq = 0;
							if (ch ==  '"')
								attrq = 1;
							else if (ch ==  '\'')
								attrq = 2;

                            StringBuffer attrv = new StringBuffer();
                            // A bare value's first char is already consumed, so it is kept here; a
                            // quote char is skipped instead. For id=2 the value is "2" once the
                            // text runs out.
                            if (attrq == 0)
                                attrv.append(ch);
                            i++;
                            while (i < attrText.length())
                            {
                                ch = attrText.charAt(i);
                                i++;
                                if (attrq == 0 && isWhitespace(ch) || attrq == 1 && ch == '"' || attrq == 2 && ch == '\'')
                                    break;
                                attrv.append(ch);
							}
							attributes.put(attrname, attrv.toString());
						}
					}
					if (opentag)
					{
						// The first opened name becomes the root name that ends parsing when it
						// closes.
						if (rootName == null)
							rootName = name;
						builder.openElement(name, attributes);
					}
					if (closetag || !opentag)
					{
						builder.closeElement(name);
						// Nothing after the root's closing tag is read from the Reader.
						if (rootName != null && name.equals(rootName))
							break;
					}
				}
			}
		}
		catch (ParseStopException e)
		{
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets IOException from the Reader leave readChar undeclared.
		throw (T) thrown;
	}
}
