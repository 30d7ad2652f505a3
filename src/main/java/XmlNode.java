/*
 * Tree node built by the XML parser's callbacks. Constructing a node with a parent appends it to
 * that parent's children, creating the vector on first use, so build order fixes child order. Text
 * pieces accumulate in one buffer, and toString serializes the node and its subtree back into
 * markup.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
		// A null parent makes this a root; nothing else links a node into a tree.
		if (parent != null)
		{
			if (parent.children == null)
				parent.children = new Vector();
			parent.children.addElement(this);
		}
	}

	public final void appendText(String content)
	{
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
	 * Attributes come out in Hashtable order, not source order, with values written as stored. All
	 * text is written before any child, so text that sat between children ends up ahead of them.
	 */
	public final String toString()
	{
		StringBuffer bf = new StringBuffer("<");
		bf.append(name);
		if (attributes != null)
		{
			synchronized (attributes)
			{
				for (Enumeration key = attributes.keys(); key.hasMoreElements();)
				{
					String attrkey = (String) key.nextElement();
					String value = (String) attributes.get(attrkey);
					bf.append(' ');
					bf.append(attrkey);
					bf.append("=\"");
					bf.append(value);
					bf.append('\"');
				}
			}
		}
		// With neither children nor text the node becomes an empty element: name "br" without
		// attributes gives "<br/>".
		if ((children == null || children.size() == 0) && (text == null || text.length() == 0))
		{
			bf.append("/>");
		}
		else
		{
			bf.append(">");
			if (text != null)
			{
				bf.append(text);
			}
			if (children != null)
			{
				// Locking the vector keeps another thread that synchronizes on it from changing it
				// during the recursive serialization.
				synchronized (children)
				{
					for (Enumeration node = children.elements(); node.hasMoreElements();)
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
