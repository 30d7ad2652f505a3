/*
 * Holds a named place with an editable label, a save time and an index. toBytes writes name, label
 * and the time in milliseconds, and the (int, byte[]) constructor reads them back in that same
 * order. The index is never serialized; it is supplied separately when reading. The copy
 * constructor duplicates the strings and the Date, so changing the copy's Date leaves the source
 * untouched.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

public final class PlaceRecord
{
	private int index = 0;
	private String name;
	private String label;
	private Date savedAt;

	/**
	 * The label starts equal to the name, savedAt is the construction time, and index stays 0.
	 */
	public PlaceRecord(String pName)
	{
		name = pName;
		label = name;
		savedAt = new Date();
	}

	public PlaceRecord(PlaceRecord pSource)
	{
		index = pSource.index;
		name = new String(pSource.name);
		label = new String(pSource.label);
		savedAt = new Date(pSource.savedAt.getTime());
	}

	/**
	 * pIndex is stored as given, since the buffer carries only name, label and time.
	 */
	public PlaceRecord(int pIndex, byte[] pBuffer)
	{
		try
		{
			ByteArrayInputStream buf = new ByteArrayInputStream(pBuffer);
			DataInputStream stream = new DataInputStream(buf);
			index = pIndex;
			name = stream.readUTF();
			label = stream.readUTF();
			savedAt = new Date(stream.readLong());
		}
		catch (Throwable e)
		{
			// Read failures, such as an EOFException from a truncated buffer, reach the caller
			// unchanged even though the constructor declares none.
			throw rethrow(e);
		}
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	public final void setSavedAt(Date date)
	{
		this.savedAt = date;
	}

	public final int getIndex()
	{
		return this.index;
	}

	public final String getName()
	{
		return this.name;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final Date getSavedAt()
	{
		return this.savedAt;
	}

	public final byte[] toBytes()
	{
		try
		{
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytestream);
			stream.writeUTF(name);
			stream.writeUTF(label);
			stream.writeLong(savedAt.getTime());
			return bytestream.toByteArray();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at each call site, so the cast is not checked and the
		// original exception propagates as is; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
