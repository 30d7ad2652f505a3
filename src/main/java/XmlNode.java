import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Element of the parsed tree: name, attributes (null when the tag had none), accumulated text, and
 * children in document order.
 */
public final class XmlNode
{
	public Vector children;
	private XmlNode parent;
	private String name;
	private StringBuffer text;
	public Hashtable attributes;

	public XmlNode(XmlNode parent, String name, Hashtable attributes)
	{
		this.name = name;
		this.attributes = attributes;
		this.parent = parent;
		// A node adds itself to its parent's children on construction, so creating nodes is enough
		// to build the tree.
		if (this.parent != null)
		{
			XmlNode p = this.parent;
			XmlNode c = this;
			if (p.children == null)
				p.children = new Vector();
			p.children.addElement(c);
		}
	}

	public final void appendText(String content)
	{
		// Text from several runs, such as before and after child elements, ends up in one buffer.
		if (text == null)
			text = new StringBuffer();
		text.append(content);
	}

	public final String getName()
	{
		return name;
	}

	public final XmlNode getParent()
	{
		return parent;
	}

	/**
	 * Writes XML with all text first, then children. Attribute and text values are written as
	 * stored, and attribute order follows Hashtable enumeration.
	 */
	public final String toString()
	{
		XmlNode n = this;
		String name = n.name;
		StringBuffer bf = new StringBuffer("<");
		bf.append(name);
		if (n.attributes != null)
		{
			synchronized (n.attributes)
			{
				for (Enumeration key = n.attributes.keys(); key.hasMoreElements();)
				{
					String attrkey = (String) key.nextElement();
					String value = (String) n.attributes.get(attrkey);
					bf.append(' ');
					bf.append(attrkey);
					bf.append("=\"");
					bf.append(value);
					bf.append('\"');
				}
			}
		}
		// With no children and no text the tag is self-closing, such as <a/>.
		if ((n.children == null || n.children.size() == 0) && (n.text == null || n.text.length() == 0))
		{
			bf.append("/>");
		}
		else
		{
			bf.append(">");
			if (n.text != null)
			{
				bf.append(n.text);
			}
			if (n.children != null)
			{
				synchronized (n.children)
				{
					for (Enumeration node = n.children.elements(); node.hasMoreElements();)
						bf.append(node.nextElement().toString());
				}
			}
			bf.append("</");
			bf.append(name);
			bf.append(">");
		}
		return bf.toString();
	}
}
