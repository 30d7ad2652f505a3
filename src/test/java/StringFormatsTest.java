/*
 * urlEncode keeps letters, digits and - _ . ~ and percent-encodes everything else, including space
 * and slash, from its UTF-8 bytes. formatDate gives a two-digit day, hour and minute and the month
 * name as the code's own three-letter form.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class StringFormatsTest
{
	@Test
	public void urlEncodeKeepsUnreservedCharactersAndEncodesUtf8Bytes()
	{
		assertEquals("%C4%B0zmir%20Merkez-1_a.b~%2F", StringFormats.urlEncode("İzmir Merkez-1_a.b~/"));
	}

	@Test
	public void formatDatePadsDayHourAndMinuteAndNamesTheMonth()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.MARCH, 5, 4, 7);
		assertEquals("05 Mrt 2026 04:07", StringFormats.formatDate(cal.getTime()));
		cal.set(2026, Calendar.DECEMBER, 17, 14, 30);
		assertEquals("17 Arl 2026 14:30", StringFormats.formatDate(cal.getTime()));
	}
}
