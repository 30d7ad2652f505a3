/*
 * Percent-encodes text for URLs and formats dates for display. urlEncode takes the modified UTF-8
 * bytes produced by DataOutputStream.writeUTF, keeps unreserved ASCII characters and escapes every
 * other byte as %XX. formatDate renders a Date with the default Calendar as two-digit day, a fixed
 * three-letter month abbreviation, year and 24-hour time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

public final class StringFormats
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String urlEncode(String in)
	{
		// If writeUTF fails, for null input or encoded text over 65535 bytes, bytes stays empty
		// and the result is an empty string.
		byte[] bytes = new byte[0];
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		StringBuffer buf = new StringBuffer();
		try
		{
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(in);
			bytes = baos.toByteArray();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				dos.close();
			}
			catch (Exception ie)
			{
			}
			try
			{
				baos.close();
			}
			catch (Exception ie)
			{
			}
		}

		// skip the two length bytes written by writeUTF
		for (int i = 2; i < bytes.length; i++)
		{
			// indexOf with a negative byte, which is any byte of a multibyte sequence, finds
			// nothing, so every non-ASCII byte is escaped: "a b" gives "a%20b".
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~".indexOf(bytes[i]) >= 0)
			{
				buf.append((char) bytes[i]);
			}
			else
			{
				// Masking after the shift cancels sign extension: byte 0xC3 is -61, -61 >> 4 is
				// -4, & 0x0f gives 12, so 'C', then -61 & 0x0f gives 3, producing "%C3".
				buf.append('%').append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]).append(HEX_DIGITS[bytes[i] & 0x0f]);
			}
		}

		return buf.toString();
	}

	private static String padTwoDigits(int value)
	{
		// Pads only values below 10: 5 gives "05" and 12 stays "12".
		return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
	}

	public static String formatDate(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuffer result = new StringBuffer();
		// Day 5, month APRIL, hour 9, minute 7 give "05 Nsn", then the year, then "09:07".
		result.append(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH))).append(" ");
		String name;
		// MONTH is zero-based, so it is matched through the Calendar constants rather than literal
		// numbers; any other value prints "???".
		switch (cal.get(Calendar.MONTH))
		{
			case Calendar.JANUARY:
				name = "Ock";
				break;
			case Calendar.FEBRUARY:
				name = "Şbt";
				break;
			case Calendar.MARCH:
				name = "Mrt";
				break;
			case Calendar.APRIL:
				name = "Nsn";
				break;
			case Calendar.MAY:
				name = "Mys";
				break;
			case Calendar.JUNE:
				name = "Hzr";
				break;
			case Calendar.JULY:
				name = "Tem";
				break;
			case Calendar.AUGUST:
				name = "Ags";
				break;
			case Calendar.SEPTEMBER:
				name = "Eyl";
				break;
			case Calendar.OCTOBER:
				name = "Ekm";
				break;
			case Calendar.NOVEMBER:
				name = "Ksm";
				break;
			case Calendar.DECEMBER:
				name = "Arl";
				break;
			default:
				name = "???";
		}
		// The year is written unpadded; HOUR_OF_DAY gives hours 00 to 23.
		result.append(name).append(" ").append(String.valueOf(cal.get(Calendar.YEAR))).append(" ").append(padTwoDigits(cal.get(Calendar.HOUR_OF_DAY))).append(":").append(padTwoDigits(cal.get(Calendar.MINUTE)));
		return result.toString();
	}
}
