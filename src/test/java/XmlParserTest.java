/*
 * Checks that XmlTreeBuilder parses into a tree of XmlNode: lowercased names, an attributes table
 * and a children vector.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.junit.Test;

public class XmlParserTest
{
	@Test
	public void parsesAttributesInEveryQuotingAndSelfClosingTagsAndStopsAtTheRootsEnd()
	{
		// The prolog, DOCTYPE and comment are skipped. Attribute values may be double-quoted,
		// single-quoted or bare. Parsing stops at the root's end tag, so the trailing element is
		// not read.
		XmlNode root = new XmlTreeBuilder().parse(new StringReader(
				"<?xml version=\"1.0\"?><!DOCTYPE Reply><!-- note --><Reply a=\"1 2\" b='two' c=3 d=\"4\"><item data=\"x\"/><item data=''><sub/></item></Reply><after/>"));
		assertEquals("reply", root.getName());
		assertEquals("1 2", root.attributes.get("a"));
		assertEquals("two", root.attributes.get("b"));
		assertEquals("3", root.attributes.get("c"));
		assertEquals("4", root.attributes.get("d"));
		assertEquals(2, root.children.size());
		XmlNode first = (XmlNode) root.children.elementAt(0);
		XmlNode second = (XmlNode) root.children.elementAt(1);
		assertEquals("x", first.attributes.get("data"));
		// An element with no children has a null children vector, not an empty one.
		assertNull(first.children);
		assertEquals("", second.attributes.get("data"));
		assertEquals("sub", ((XmlNode) second.children.elementAt(0)).getName());
	}

	@Test
	public void decodesTwoAndThreeByteUtf8FromTheReplysBytes() throws Exception
	{
		// The reader decodes as ISO-8859-1, so each UTF-8 byte arrives as its own char. The parser
		// must rebuild ğ and ° from two bytes and the dash from three.
		XmlNode root = new XmlTreeBuilder().parse(new InputStreamReader(new ByteArrayInputStream("<a b=\"Muğla – 20°\"/>".getBytes("UTF-8")), "ISO-8859-1"));
		assertEquals("Muğla – 20°", root.attributes.get("b"));
	}
}
