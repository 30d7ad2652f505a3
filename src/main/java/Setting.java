/*
 * Holds one keyed setting with a flag, an int and a text value. toBytes writes key, flag, int and
 * UTF text, and the byte[] constructor reads them in exactly that order, so the two must change
 * together. SettingsStore files each setting under its key.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Setting
{
	private int key;
	private boolean enabled;
	private int intValue;
	private String text;

	public Setting(int key, boolean enabled, int intValue, String text)
	{
		this.key = key;
		this.enabled = enabled;
		this.intValue = intValue;
		this.text = text;
	}

	/**
	 * A buffer shorter than the four fields makes DataInputStream throw EOFException, which is
	 * rethrown unchecked.
	 */
	public Setting(byte[] b)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			key = dis.readInt();
			enabled = dis.readBoolean();
			intValue = dis.readInt();
			text = dis.readUTF();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	public final int getKey()
	{
		return key;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final int getIntValue()
	{
		return intValue;
	}

	public final byte[] toBytes()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(key);
			dos.writeBoolean(enabled);
			dos.writeInt(intValue);
			// writeUTF throws on null text or on text whose encoding exceeds 65535 bytes.
			dos.writeUTF(text);
			return baos.toByteArray();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked IOException leave methods that declare none.
		throw (T) thrown;
	}
}
