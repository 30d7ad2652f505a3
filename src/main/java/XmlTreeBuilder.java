import java.io.Reader;
import java.util.Hashtable;

/**
 * Builds an XmlNode tree from parser callbacks. current is the innermost open element, and its
 * getParent chain leads back to root.
 */
public class XmlTreeBuilder
{
	private XmlNode current = null;
	private XmlNode root;

	public void openElement(String pName, Hashtable pAttributes)
	{
		XmlNode node = new XmlNode(current, pName, pAttributes);
		// The first element opened becomes the root. Later elements attach under current.
		if (current == null)
			root = node;
		current = node;
	}

	public void appendText(String pText)
	{
		if (current != null)
			current.appendText(pText);
	}

	public void closeElement(String pName)
	{
		// A closing tag only pops when its name matches the open element. Other closing names,
		// and any before the first element opens, leave current unchanged.
		if (current != null && current.getName().equals(pName))
			current = current.getParent();
	}

	public XmlNode parse(Reader pReader)
	{
		XmlParser parser = new XmlParser(this);
		parser.setLowerCaseTags(true);
		parser.disableUtf8(false);
		parser.parse(pReader);
		return root;
	}
}
